/*
 * Handles one accepted short-lived connection. It reads a request, stores the bytes as transaction
 * variable __val in a new Context, runs the named transaction through a new Client, writes the
 * result back and closes the socket in every path. With a head, the request starts with head_len
 * bytes giving a length, as decimal text for type "10" or a binary int for type "2". The reply is
 * framed the same way. Without a head, the request is everything sent before the peer ends its
 * output, and the reply is sent unframed. String results are encoded with the configured encoding;
 * any other result is cast to byte[].
 */
package com.quavovik.eibs.main.client;

import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.main.Client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 短连接处理
 */
public class ShortSocketHandle implements Runnable {

	private Object[] args;
	private Socket socket;
	private String interfaceName;
	private String transName;
	// 是否有报文头
	private boolean has_head = true;
	// 报文头数据的类型：10是字符串定长的数字、2是字节数组
	private String head_len_type = "10";
	// 报文头长度
	private int head_len = 0;
	// 是否包含报文头长度
	private boolean is_contain_head_len = false;
	// 额外填充长度
	private int fill_len = 0;
	// 填充长度是否包含在报文长度中
	private boolean is_contain_fill_len = false;
	// 报文体长度的偏移量
	private int body_offset = 0;
	// 编码方式
	private String encoding = "UTF-8";
	private Logger logger;

	public ShortSocketHandle(Socket socket, String interfaceName,
                             String transName, boolean has_head, String head_len_type,
                             int head_len, boolean is_contain_head_len, int fill_len,
                             boolean is_contain_fill_len, int body_offset, Object[] args,
                             String encoding, Logger logger) {
		super();
		this.socket = socket;
		this.interfaceName = interfaceName;
		this.transName = transName;
		this.has_head = has_head;
		this.head_len_type = head_len_type;
		this.head_len = head_len;
		this.is_contain_head_len = is_contain_head_len;
		this.fill_len = fill_len;
		this.is_contain_fill_len = is_contain_fill_len;
		this.body_offset = body_offset;
		this.args = args;
		this.encoding = encoding;
		this.logger = logger;
	}

	@Override
	public void run() {
		if (has_head) {
			handleWithHead();
		} else {
			handleWithNoHead();
		}
	}

	/**
	 * Worked example of the length arithmetic: head_len 4, type "10", header "0104", head included
	 * gives 100; an 8-byte fill that is not included gives 108; a body_offset of -2 gives 106
	 * bytes to read.
	 */
	public void handleWithHead() {
		byte[] headLenBytes = new byte[head_len];
		int headLen = 0;
		int returnLen = 0;
		byte[] databuffer = null;
		try {
			// 获取到交易的总长度
			IOUtils.readFully(socket.getInputStream(), headLenBytes);
			// 获取报文头的值
			if (head_len_type.equals("10")) {
				// Text that is not digits throws NumberFormatException, which this catch block
				// does not handle; the finally block still closes the socket.
				headLen = Integer.parseInt(new String(headLenBytes));
			} else if (head_len_type.equals("2")) {
				// With any other type, headLen starts from 0 before the adjustments.
				headLen = CommonFunctionUtils.bytesToInt(headLenBytes);
			}

			// 如果报文头长度包含报文头的长度，则需要减去报文头的长度
			if (is_contain_head_len) {
				headLen = headLen - head_len;
			}
			// 如果有填充的长度，且填充的长度不包含在报文头的长度中，则为需要读取的长度
			if (fill_len != 0 && !is_contain_fill_len) {
				headLen = headLen + fill_len;
			}
			// 偏移量
			headLen = headLen + body_offset;

			// A negative result is turned into an IOException, which the handler below catches.
			if (headLen < 0) {
				throw new IOException("invalid message length: " + headLen);
			}
			// 按实际到达的数据逐步读取报文体
			ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
			// Bytes are copied as they arrive, up to headLen, stopping early at end of stream. A
			// large declared length therefore allocates only what is actually received, and a
			// length of 0 reads nothing.
			long copied = IOUtils.copyLarge(socket.getInputStream(),
					bodyStream, 0, headLen);
			if (copied < headLen) {
				throw new EOFException("Length to read: " + headLen
						+ " actual: " + copied);
			}
			databuffer = bodyStream.toByteArray();

			Context context = new Context();
			context.addVariable("transaction", "__val", databuffer);
			// Each request gets a fresh Client, running against the context that holds __val.
			ResultMsg resultMsg = new Client().call(context, interfaceName,
					transName, args);
			byte[] returnBytes = null;
			Object obj = resultMsg.getContent();
			if (obj instanceof String) {
				returnBytes = ((String) obj).getBytes(encoding);
			} else {
				returnBytes = (byte[]) obj;
			}

			returnLen = returnBytes.length;
			byte[] header = null;
			// 如果报文头长度包含报文头，则加上报文头的长度
			if (is_contain_head_len) {
				// The outgoing length mirrors the incoming rule. For example, a 50-byte reply with
				// the head included is announced as 54 when head_len is 4.
				returnLen = returnLen + head_len;
			}

			if (head_len_type.equals("10")) {
				// The number is zero-padded to exactly head_len digits; for example, width 6 turns
				// 123 into "000123".
				header = String.format("%0" + head_len + "d", returnLen)
						.getBytes();
			} else if (head_len_type.equals("2")) {
				header = CommonFunctionUtils.intToBytes(returnLen);
			}

			// 设置报文头
			IOUtils.write(header, socket.getOutputStream());
			IOUtils.write(returnBytes, socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(socket);
			return;
		} finally {
			IOUtils.closeQuietly(socket);
		}

	}

	public void handleWithNoHead() {
		try {
			// 报文为对方结束输出前发来的全部内容
			Context context = new Context();
			// toByteArray reads until end of stream, so the peer must shut down its output before
			// the transaction runs and any reply is sent.
			context.addVariable("transaction", "__val", IOUtils.toByteArray(socket.getInputStream()));
			ResultMsg resultMsg = new Client().call(context, interfaceName,
					transName, args);
			Object obj = resultMsg.getContent();
			// No length is sent; the reply ends when the finally block closes the socket.
			IOUtils.write(obj instanceof String ? ((String) obj).getBytes(encoding) : (byte[]) obj, socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(socket);
		}
	}
}
