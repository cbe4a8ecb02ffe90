package com.quavovik.eibs.extension.core;

import java.io.IOException;

/**
 * 服务端接口
 */
public interface IServer {

    /**
     * 初始化server
     */
    void init();

    /**
     * 启动服务
     * @throws IOException IO异常
     */
    void start() throws IOException;

    /**
     * 关闭服务
     */
    void close();

    /**
     * 设置白名单
     * @param whitelist 白名单
     */
    void trusts(String[] whitelist);

    /**
     * 设置超时
     * @param timeout 毫秒
     */
    void setTimeout(int timeout);

}
