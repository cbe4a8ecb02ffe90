package com.quavovik.eibs.core.frame;

/**
 * 工厂接口
 */
public interface IFactory<K, E> {

}
