/*
 * Node of a log menu tree: a leaf carries a log file path, while a group carries child nodes and
 * an open flag.
 */
package com.quavovik.eibs.monitor.nms;

import java.util.List;

/**
 * 日志菜单数据模型。
 *
 */
public class LogMenuDto {

    private String name;
    private Boolean open;
    private String file;
    private List<LogMenuDto> children;

    public LogMenuDto(String name) {
        this.name = name;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public void setChildren(List<LogMenuDto> children) {
        this.children = children;
    }
}
