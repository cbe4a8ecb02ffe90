/*
 * Sends the context object to a Tuxedo service through WebLogic WTC and replaces it with the reply
 * buffer of the same typed kind. initWTC looks up the connection factory through JNDI, reusing the
 * cached connection unless it is null or terminated. After the call, closeTuxedoConnection runs
 * tpterm on both success and TP failure. Only TypedFML32, TypedString and TypedCArray are sent.
 * Any other object makes no call and stays in the context unchanged.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;

import javax.naming.InitialContext;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

/**
 * Function:This plugin is send to TUXEDO request 
 * <br/>
 * Input:Context.getObject()
 * Output:Context.setObject()
 */
public class TuxedoClientConnection extends AbsConnection {
	/**
	 * Cached on the instance between executes. initWTC replaces them when the connection is
	 * missing or terminated.
	 */
	private TuxedoConnectionFactory tcf= null;
	private TuxedoConnection tc= null;
	
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		super.execute(context);
		this.initWTC();		
		/*XML配置文件中的tuxedo 服务名称*/
		String serviceid=getPropertyValue("serviceid");
		logger.info(context, "Tuxedo ServerId is:"+serviceid);		
		Object obj=context.getObject();
		
		TypedFML32 fml32=null;
		try{
			if(obj instanceof TypedFML32){
				fml32=(TypedFML32)obj;
				// Flags 0 make a plain request and reply call. The reply buffer is cast to the
				// same type that was sent.
				Reply reply=tc.tpcall(serviceid, fml32, 0);	
				TypedFML32 rcvfml = (TypedFML32)reply.getReplyBuffer();
				context.setObject(rcvfml);			
			}
			else if(obj instanceof TypedString){
				TypedString ts=(TypedString)context.getObject();
				Reply reply= tc.tpcall(serviceid, ts, 0);
				TypedString rcvts = (TypedString)reply.getReplyBuffer();
				context.setObject(rcvts);
			}else if(obj instanceof TypedCArray){
				TypedCArray tcarry=(TypedCArray)context.getObject();
				Reply reply= tc.tpcall(serviceid, tcarry, 0);
				TypedCArray rcvts = (TypedCArray)reply.getReplyBuffer();
				context.setObject(rcvts);
			}
			// Runs after every branch, including when no buffer type matched.
			this.closeTuxedoConnection();						
		} catch (TPReplyException e) {
			// The connection is terminated before the failure is rethrown, with code 02603 for
			// reply errors and 02602 for other TP errors.
			this.closeTuxedoConnection();
			throw new InterfaceException("02603", "Tuxedo TPReplyException accured.",
					 e);
		}catch (TPException e){
			this.closeTuxedoConnection();
			throw new InterfaceException("02602", "Tuxedo TPException may not be right.",
				e);
		}		
	}
	//获取 weblogic.wtc.gwt.TuxedoConnection
	public  void  initWTC(){
		try {		
			// A live connection is reused, and the JNDI lookup happens only when one is needed.
			if(tc== null ||tc.isTerminated()){
				InitialContext ct = new InitialContext();	
				tcf= (TuxedoConnectionFactory)ct.lookup("tuxedo.services.TuxedoConnection");
				tc= tcf.getTuxedoConnection();
				// A null connection is only logged here. Any later tpcall depends on it being set.
				if(tc==null)
					logger.info(context, "TuxedoConnection is null");
				else
					logger.info(context, "getTuxedoConnection successed");
			}		
		} catch(Exception e) {
			// Any lookup or connection failure surfaces as code 02601.
			throw new InterfaceException("02601", "TuxedoConnection may  be not  right.",
					 e);
		}
		
	}
	//关闭weblogic.wtc.gwt.TuxedoConnection
	public  void  closeTuxedoConnection(){
		// The null guard lets this run even when initWTC never obtained a connection.
		if(tc!=null) {
			tc.tpterm();
		}
	}
	
}
