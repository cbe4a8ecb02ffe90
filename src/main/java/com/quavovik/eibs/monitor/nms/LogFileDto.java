/*
 * Holds one row of a log file listing: name and date are fixed at construction, while size and
 * relative path are filled in through setters.
 */
package com.quavovik.eibs.monitor.nms;

/**
 * 日志文件数据模型（日志监控分页列表中的一行）。
 *
 */
public class LogFileDto {

    private String name;   //文件名
    private String date;   //日志日期 yyyy/MM/dd
    private long size;     //文件大小（字节）
    private String file;   //相对类路径根目录的文件路径 log/yyyyMMdd/文件名

    /**
     * Size stays 0 and file stays null until their setters are called.
     */
    public LogFileDto(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
