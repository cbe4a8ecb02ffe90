/*
 * Filters each call against the level configured in the Context and forwards messages that pass to
 * AbstractLog.print at the method's own severity.
 */
package com.quavovik.eibs.common.log;

import com.quavovik.eibs.core.service.Context;

public class TrnLog extends AbstractLog {

	@Override
	public void trace(Context ctx, Object... message) {
		int level = this.getTrnLogLever(ctx);
		// A configured "warn" gives 3, so trace, debug and info return early here while warn and
		// error are printed.
		if (level > TRACE_LOG) return;
		print(TRACE_LOG,ctx, message);
	}

	@Override
	public void debug(Context ctx, Object... message) {
		int level = this.getTrnLogLever(ctx);
		if (level > DEBUG_LOG) return;
		print(DEBUG_LOG,ctx, message);
	}

	@Override
	public void info(Context ctx, Object... message) {
		int level = this.getTrnLogLever(ctx);
		if (level > INFO_LOG) return;
		print(INFO_LOG,ctx, message);	
	}

	@Override
	public void warn(Context ctx, Object... message) {
		int level = this.getTrnLogLever(ctx);
		if (level > WARN_LOG) return;
		print(WARN_LOG,ctx, message);	
		
	}

	@Override
	public void error(Context ctx, Object... message) {
		int level = this.getTrnLogLever(ctx);
		// Error has the highest number, so it passes for every configured level.
		if (level > ERROR_LOG) return;
		print(ERROR_LOG,ctx, message);	
	}

}
