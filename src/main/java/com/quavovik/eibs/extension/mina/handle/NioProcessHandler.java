/*
 * Base MINA handler that logs session creation and closing with the remote address. It stores the
 * address on the session at creation so it can still be read after disconnect. Every received
 * message goes to the subclass's process. On an exception or idle timeout the session is closed
 * after pending writes are flushed.
 */
package com.quavovik.eibs.extension.mina.handle;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.util.LogUtil;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public abstract class NioProcessHandler extends IoHandlerAdapter {
	Logger logger = LogUtil.getLogger("mina");

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		// Saved as an attribute so sessionClosed can still log the address after the connection is
		// gone.
		session.setAttribute("REMOTE_ADDRESS", session.getRemoteAddress());

		BeaLogFactory.getBeaLog(logger).info("创建客户端连接,远程地址" + session.getAttribute("REMOTE_ADDRESS"));

	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		super.exceptionCaught(session, cause);

		// The log line carries the cause but not the address itself.
		BeaLogFactory.getBeaLog(logger).error("监听通讯异常,远程地址", cause);
		session.closeOnFlush();
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Runs on whichever thread delivers the event, e.g. an executor-filter worker when one is
		// in the chain.
		process(session, message);
	}

	protected abstract void process(IoSession session, Object message);

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// A non-null value stored under the session's id is treated as an unfinished message and
		// logged as a receive timeout; the session is closed either way.
		Object msg = session.getAttribute(session.getId()); // 获取以session id为键保存的消息
		if (msg != null) // 存在未处理完的消息时记录超时
		{
			BeaLogFactory.getBeaLog(logger).error("渠道接收消息超时");
		}
		session.closeOnFlush();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		BeaLogFactory.getBeaLog(logger).info("客户端连接关闭" + session.getAttribute("REMOTE_ADDRESS"));
	}

}
