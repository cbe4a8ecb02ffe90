package com.quavovik.eibs.extension.core;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;

/**
 * Mina服务
 */
public interface IMinaService {
    /**
     * 添加Mina过滤器
     * @param name 过滤器名称
     * @param filter 过滤器实现
     */
    void addFilter(String name, IoFilter filter);

    /**
     * 为Mina加载Handler.
     * @param handler Handler实现
     */
    void loadPloyHandler(IoHandler handler);
}
