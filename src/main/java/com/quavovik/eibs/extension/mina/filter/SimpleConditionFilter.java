/*
 * Abstract filter that checks the subclass's condition() on each received and sent message. When
 * it is true the event moves on down the chain; when false the session is closed at once.
 * condition() takes no session, so the decision cannot depend on which connection is involved.
 */
package com.quavovik.eibs.extension.mina.filter;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

/**
 * 简易过滤拦截器<br/>
 * 提供一个简单的过滤条件,符合条件,则通过,不符合条件,断开Session.
 */
public abstract class SimpleConditionFilter extends IoFilterAdapter {
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		if (condition()) {
			nextFilter.messageReceived(session, message);
		} else {
			blockSession(session);
		}
	}

	/**
	 * 过滤条件,符合条件,返回true,会通过过滤;不符合条件,返回false,会断开Session.
	 * @return 是否通过条件
	 */
	protected abstract boolean condition();

	@Override
    public void messageSent(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		// messageSent fires after the write, so false here only closes the session and stops later
		// filters from seeing the event.
		if (condition()) {
			nextFilter.messageSent(session, writeRequest);
		} else {
			blockSession(session);
		}
	}

	private void blockSession(IoSession session) {
		// closeNow drops the connection without flushing queued writes.
		session.closeNow();
	}
}
