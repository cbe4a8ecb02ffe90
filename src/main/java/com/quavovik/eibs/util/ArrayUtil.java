package com.quavovik.eibs.util;

import java.lang.reflect.Array;

/**
 * 数组工具类
 */
public class ArrayUtil {

	/**
	 * 是否是数组
	 */
	public static boolean isArray(Object object) {
		return object != null && object.getClass().isArray();
	}

	/**
	 * 是否是基本类型数组（如 int[]、byte[]）
	 */
	public static boolean isPrimitiveArray(Object object) {
		return isArray(object) && object.getClass().getComponentType().isPrimitive();
	}

	/**
	 * 两个数组各维的长度是否都相同（多维数组逐层比较）
	 * 
	 * @return 任一个不是数组时返回false
	 */
	public static boolean arraySizeEquals(Object array1, Object array2) {
		if (!isArray(array1) || !isArray(array2)) {
			return false;
		}
		int length = Array.getLength(array1);
		if (length != Array.getLength(array2)) {
			return false;
		}
		// 按声明的维数逐层比较（元素类型本身是数组类型时才往下比较）
		boolean multi1 = array1.getClass().getComponentType().isArray();
		boolean multi2 = array2.getClass().getComponentType().isArray();
		if (multi1 != multi2) {
			return false;
		}
		if (!multi1) {
			return true;
		}
		for (int i = 0; i < length; i++) {
			Object e1 = Array.get(array1, i);
			Object e2 = Array.get(array2, i);
			if (e1 == null || e2 == null) {
				if (e1 != e2) {
					return false;
				}
			} else if (!arraySizeEquals(e1, e2)) {
				return false;
			}
		}
		return true;
	}
}
