/*
 * Declares the contract for loading the main configuration into a BeanFactory and then looking up
 * transaction, service and task definitions by name, with a settable log4j logger.
 */
package com.quavovik.eibs.factory.parser;

import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.factory.BeanFactory;

import java.util.List;

import org.apache.log4j.Logger;

public interface ConfigParser {
	
	boolean mainFileToMemo(BeanFactory beanFactory);
	boolean mainFileToMemo(BeanFactory beanFactory, String path, String version);
	ITransactionDef getTransactionDef(String interfaceName, String transactionName);
	/**
	 * Same lookup, keyed by an already resolved interface definition instead of its name.
	 */
	ITransactionDef getTransactionDef(IInterfaceDef interfaceItem, String transactionName);
	List<IServiceDef> getServiceDefs(String interfaceName);
	List<ITaskDef> getTaskDefs(String name);
	IServiceDef getServiceDef(String name);
	
	void setLogger(Logger logger);
	
	Logger getLogger();

}
