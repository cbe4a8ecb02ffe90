package com.quavovik.eibs.core.frame;

/**
 * redis套接字代理
 */
public class IRedisProxy {

}
