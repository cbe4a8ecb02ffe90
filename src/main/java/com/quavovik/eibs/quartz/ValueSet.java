/*
 * Holds two public int fields, value and pos, with no behaviour.
 */
package com.quavovik.eibs.quartz;

class ValueSet {
	public int value;
	public int pos;
}
