/*
 * Keeps two BeanFactory slots used in turn: the current index picks the active one,
 * getNextBeanFactory prepares a copy in the other slot, and switchNext makes that slot current.
 * The index wraps, so from slot 1 the next slot is 0.
 */
package com.quavovik.eibs.factory;

public class FactoryManager {

	public static int curFactoryNum = 0;
	public static final int facSize = 2;
	private static BeanFactory[] beanFactory = new BeanFactory[facSize];

	public static BeanFactory getBeanFactory() {
		if (beanFactory[curFactoryNum] == null) {
			beanFactory[curFactoryNum] = new BeanFactory();
		}
		return beanFactory[curFactoryNum];
	}

	// 直接更新当前beanFactory
	public static BeanFactory getRenewFactory() {
		beanFactory[curFactoryNum] = new BeanFactory();
		return beanFactory[curFactoryNum];
	}

	// 更新下一个beanFactory
	public static BeanFactory getNextBeanFactory() {
		int nextnum = nextNum();
		// The current slot must already hold a factory, as getBeanFactory ensures.
		beanFactory[nextnum] = beanFactory[curFactoryNum].clone();
		return beanFactory[nextnum];
	}

	private static int nextNum() {
		return (curFactoryNum + 1) % facSize;
	}

	public static void switchNext() {
		curFactoryNum = nextNum();
	}

	public static void switchNext(BeanFactory factory) {
		curFactoryNum = nextNum();
		beanFactory[curFactoryNum] = factory;
	}

}
