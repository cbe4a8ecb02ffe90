/*
 * Declares one operation that takes a locator and a file name and returns nothing.
 */
package com.quavovik.eibs.core.frame;

/**
 * 工厂定义接口
 */
public interface IFactoryDef {

	void load2DefFactory(String locator, String fileName);

}
