/*
 * Handles one received packet on the dispatcher's thread pool. It calls the service named by the
 * dispatcher's interface and transaction with the packet as the only argument. When the dispatcher
 * expects replies, a byte[] or String content is sent back through dispatch.response, which adds
 * the length header. Null content, or content of any other type, sends nothing.
 */
package com.quavovik.eibs.server.link_v2_0;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

public class LinkClient implements Runnable {
	/**
	 * 数据包
	 */
	private byte[] pack;

	/**
	 * 分拣器
	 */
	private LinkDispatch dispatch;

	@SuppressWarnings("unused")
	private LinkClient() {
	}

	public LinkClient(LinkDispatch dispatch, byte[] pack) {
		this.dispatch = dispatch;
		this.pack = pack;
	}

	@Override
	public void run() {
		String interfaceName = dispatch.getInterfaceName();
		String transcationId = dispatch.getTranscationId();
		Client client = new Client();
		ResultMsg result = client.call(interfaceName, transcationId, new Object[] { pack });
		if (dispatch.isReturn()) {
			Object obj = result.getContent();
			byte[] content = null;
			if (obj instanceof byte[])
				content = (byte[]) obj;
			if (obj instanceof String)
				content = ((String)obj).getBytes();
			if (content != null)
				dispatch.response(content);
		}
	}
}
