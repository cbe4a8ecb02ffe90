package com.quavovik.eibs.core.service.instance;

/**
 * Marker type for filter executables; declares nothing beyond IExecutableInstance.
 */
public interface IFilterInstance extends IExecutableInstance {
	

}
