/*
 * Reflection helpers that tell arrays apart from other objects and compare two arrays, possibly
 * nested, by their length at every level while ignoring element values.
 */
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
		// int[] gives true. Integer[] and int[][] give false, because their component types
		// (Integer and int[]) are not primitive.
		return isArray(object) && object.getClass().getComponentType().isPrimitive();
	}

	/**
	 * 两个数组各维的长度是否都相同（多维数组逐层比较）
	 * 
	 * @return 任一个不是数组时返回false
	 */
	public static boolean arraySizeEquals(Object array1, Object array2) {
		if (!isArray(array1) || !isArray(array2) || Array.getLength(array1) != Array.getLength(array2)) {
			return false;
		}
		// 按声明的维数逐层比较（元素类型本身是数组类型时才往下比较）
		boolean multi1 = array1.getClass().getComponentType().isArray();
		// Both arrays must be nested or both flat, so an int[][] and an Object[] of the same
		// length compare false.
		if (multi1 != array2.getClass().getComponentType().isArray()) {
			return false;
		}
		// For nested arrays, each pair of sub-arrays is compared recursively, and a null sub-array
		// makes that call return false. For example, {{1,2},{3}} matches {{4,5},{6}} but not
		// {{4},{5,6}}.
		for (int i = 0; multi1 && i < Array.getLength(array1); i++) {
			if (!arraySizeEquals(Array.get(array1, i), Array.get(array2, i))) {
				return false;
			}
		}
		return true;
	}
}
