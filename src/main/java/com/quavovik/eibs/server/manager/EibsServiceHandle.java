package com.quavovik.eibs.server.manager;

/**
 * 服务句柄：热部署监听器（FilesWatchdog）所持有的服务管理句柄，
 * 由嵌入方通过FilesWatchdog.setEibsServiceHandle设置。
 */
public class EibsServiceHandle {
}
