/*
 * Base for executable definitions that can pause at a breakpoint before running. execute looks up
 * the debug session for the context's identity. If debug mode is on and this definition's
 * breakpoint is set, the thread blocks before normalProcess is called.
 */
package com.quavovik.eibs.core.debug;

import com.quavovik.eibs.core.frame.IIdentity;
import com.quavovik.eibs.core.frame.instance.IInstance;
import com.quavovik.eibs.core.model.impl.AbsDef;
import com.quavovik.eibs.core.service.Context;

public abstract class AbsDebugInstance implements IInstance {
	
	private AbsDef t;


	public AbsDebugInstance(AbsDef t){
		this.t = t;
	}

	public void execute(Context context) {
		IIdentity identity = context.getIdentity();
		
		IDebug<AbsDef> debug =  AbstractDebugFactory.getDebbug(identity);
		
		if( DebugMode.singleInstance().isDebug() && identity != null && debug != null ){
			IDebugAdaptor<AbsDef> adaptor = debug.getAdaptor(t);
			if( adaptor != null && adaptor.isBreak() ){
				// The adaptor's monitor stays held for the whole suspension, so other code that
				// synchronizes on this adaptor waits until the thread is resumed.
				synchronized(adaptor){
					adaptor.setContext(context);
					//suspend
					adaptor.suspend();
				}
			}
		}
		
		normalProcess(context);
	}
	
	public abstract void normalProcess(Context context);
	

}
