package com.quavovik.eibs.core.frame;

/**
 * 身份证标识接口
 */
public interface IIdentity {
}
