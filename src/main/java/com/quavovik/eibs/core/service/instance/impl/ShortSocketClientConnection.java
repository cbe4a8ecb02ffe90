/*
 * Sends the context object to a host over one TCP connection and puts the reply bytes back into
 * the context. With has_head on, each message is framed by a length header whose width, format and
 * adjustments come from the instance properties, and the reply header decides how many body bytes
 * to read. Without a header, the request is sent, output is shut down and the reply is read until
 * the peer closes. The socket is closed on every path.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.SocketProxy;
import com.quavovik.eibs.el.CommonFunctionUtils;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;

public class ShortSocketClientConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);  
		ISocketProxy socketProxy = null;
		try {
			setTimeOut();
			int port = getPropertyValueInt("port");
			logger.info(context, "socket port="+port);
			String ip = getPropertyValue("ip");
			logger.info(context, "socket ip="+ip);
			
			boolean has_head = true; // 是否包含报文头
			String head_len_type = ""; // 长度类型
			int head_len = 0;  // 头长度
			boolean is_contain_head_len = false;// 长度是否包含长度
			int fill_len =0; // 填充长度
			boolean is_contain_fill_len = false; // 报文长度是否包含填充长度
			
			// Defaults when a property is absent: header on, decimal text length, zero header
			// width, and no head or fill adjustment.
			has_head = this.getPropertyValueBoolean("has_head", true);
			head_len_type = this.getPropertyValue("head_len_type", "10");
			head_len = this.getPropertyValue("head_len", 0);
			is_contain_head_len = this.getPropertyValueBoolean("is_contain_head_len", false);
			fill_len = this.getPropertyValue("fill_len", 0);
			is_contain_fill_len = this.getPropertyValueBoolean("is_contain_fill_len", false);
			
			if(has_head)
			{
				int headLen = 0;
				byte[] headLenBytes = null;
				Object obj = context.getObject();
				byte[] sendData = null;
				if (obj instanceof String) {
					sendData = ((String) obj).getBytes(connectionDef.getEncoding()); // 发送源数据
	            } else if (obj instanceof byte[]) {
	            	sendData = ((byte[]) obj);
	            } 
				// An object that is neither a String nor a byte[] leaves sendData null, which
				// fails here and is reported as 02102.
				headLen = sendData.length;
				//如果报文包含报文头，则加上头长度
				if(is_contain_head_len)
				{
					headLen += head_len;
				}
				
				//如果填充长度不为0且报文长度不包含填充长度，需要减去报文末尾的填充长度
				if(fill_len != 0 && !is_contain_fill_len){
					// Example: a 100-byte body with head_len 8 and is_contain_head_len gives 108;
					// with fill_len 4 not counted, 104.
					headLen -= fill_len;
				}
				
				// Type "10" writes the length as zero-padded decimal text of head_len digits, e.g.
				// 104 with head_len 8 becomes "00000104"; type "2" uses
				// CommonFunctionUtils.intToBytes.
				if(head_len_type.equals("10"))
				{
					// 十进制文本 头长度
					headLenBytes = String.format(
							"%0" + head_len + "d", headLen).getBytes();
				}
				else if(head_len_type.equals("2"))
				{
					// 二进制 头长度
					headLenBytes = CommonFunctionUtils.intToBytes(headLen);
				}

				socketProxy = new SocketProxy(new InetSocketAddress(ip, port),connectTimeout, this.receiveTimeout, connectionDef.getEncoding(), context);

				socketProxy.send(headLenBytes);
				socketProxy.send(sendData);
					
				// 读取响应数据
				// 读取响应数据头
				headLenBytes = new byte[head_len];
				
				// readFully blocks until exactly head_len bytes arrive and throws if the stream
				// ends first.
				org.apache.commons.io.IOUtils.readFully(socketProxy.getSocket().getInputStream(),headLenBytes);
				if(head_len_type.equals("10"))
				{
					headLen = Integer.parseInt(new String(headLenBytes));
				}
				else if(head_len_type.equals("2"))
				{
					headLen = CommonFunctionUtils.bytesToInt(headLenBytes);
				}
				
				//如果通讯报文包含长度，需要去除头部报文头长度
				if(is_contain_head_len)
				{
					// Reverses the send-side adjustments: a reply header of 108 with head_len 8
					// counted gives 100, and fill_len 4 not counted raises it to 104 body bytes.
					headLen -= head_len;
				}
				
				//如果填充长度不为0，需要加上填充长度
				if(fill_len != 0 && !is_contain_fill_len){
					headLen += fill_len;
				}
				
				byte[] databuffer = new byte[headLen];
				org.apache.commons.io.IOUtils.readFully(socketProxy.getSocket().getInputStream(),databuffer);
				// The context object becomes a byte array even when a String was sent.
				context.setObject(databuffer);				
			}
			else
			{
				socketProxy = new SocketProxy(new InetSocketAddress(ip, port),connectTimeout, this.receiveTimeout, connectionDef.getEncoding(), context);
				socketProxy.send(context.getObject());
				// 无报文头: 结束输出, 读取响应数据到对方关闭为止
				socketProxy.getSocket().shutdownOutput();
				// shutdownOutput tells the peer the request is complete, so toByteArray can read
				// until the peer closes its side.
				context.setObject(IOUtils.toByteArray(socketProxy.getSocket().getInputStream()));
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is caught before the general Exception so timeouts keep their
			// own code 02101.
			closeSocket(socketProxy);
			throw new InterfaceException("02101",e);
		} catch (Exception e) {
			closeSocket(socketProxy);
			throw new InterfaceException("02102",e);
		}
		finally {
			closeSocket(socketProxy);
		}

	}
	
	/**
	 * The proxy is still null when a failure happens before it is built, such as a missing port
	 * property.
	 */
	private void closeSocket(ISocketProxy proxy) {
		if (proxy != null) {
			proxy.close();
		}
	}

}
