/*
 * Holds one page of log file search results: the page count, the current page number, the total
 * number of matches and this page's rows.
 */
package com.quavovik.eibs.monitor.nms;

import java.util.List;

public class LogFilePageDto {

    private int total;
    private int page;
    private int records;
    private List<LogFileDto> rows;

    public LogFilePageDto(int total, int page) {
        this.total = total;
        this.page = page;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public void setRows(List<LogFileDto> rows) {
        this.rows = rows;
    }

}
