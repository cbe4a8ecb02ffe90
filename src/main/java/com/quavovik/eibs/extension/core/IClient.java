package com.quavovik.eibs.extension.core;

import org.apache.mina.core.session.IoSession;

/**
 * Socket客户端接口.
 */
public interface IClient {
    /**
     * 初始化连接
     */
    void init();

    /**
     * 建立连接,连接超时在等待连接future时有效
     */
    void connect();

    /**
     * client连接后,不许主动关闭,否则异步情况下数据会无法返回<br/>
     * 可在需要使用close的时候,client.getSession().getCloseFuture()
     * .awaitUninterruptibly();等待Client连接关闭,再关闭客户端 同步模式时,必须主动关闭
     */
    void close();

    /**
     * 设置超时连接时间
     * @param timeout 毫秒
     */
    void setTimeout(int timeout);

    /**
     * @return 获取Session
     */
    IoSession getSession();
}
