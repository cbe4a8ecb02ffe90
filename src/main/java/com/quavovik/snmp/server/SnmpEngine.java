package com.quavovik.snmp.server;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP采集引擎：每隔time毫秒向address处的SNMP代理（SNMPv2c）GET一次oids，
 * 以读到的值调用交易interfaceName.transactionName，
 * 交易参数this[0]为Map&lt;String,String&gt;（OID点分串 → 值）。
 * 
 * address格式：[snmp://][community@][udp:|tcp:]host[/port|:port]，
 * community缺省public，协议缺省udp，端口缺省161。
 * oids以逗号、分号或空白分隔。
 * run()阻塞执行，所在线程被中断时结束。
 */
public class SnmpEngine {
	private static final String DEFAULT_COMMUNITY = "public";
	private static final String DEFAULT_PORT = "161";
	/**
	 * 单次请求超时（毫秒）
	 */
	private static final long REQUEST_TIMEOUT = 1500;
	private static final int REQUEST_RETRIES = 2;

	private String address;
	private int time;
	private List<OID> oids = new ArrayList<OID>();
	private String interfaceName;
	private String transactionName;
	private Logger logger;

	private Address targetAddress;
	private String community = DEFAULT_COMMUNITY;

	public SnmpEngine(String address, int time, String oids,
			String interfaceName, String transactionName, Logger logger) {
		this.address = address;
		this.time = time;
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.logger = logger != null ? logger : Logger.getLogger(SnmpEngine.class);
		if (time <= 0)
			throw new IllegalArgumentException("snmp poll time must be positive: " + time);
		this.targetAddress = parseAddress(address);
		for (String s : oids.split("[,;\\s]+")) {
			s = s.trim();
			if (s.startsWith("."))
				s = s.substring(1);
			if (s.length() == 0)
				continue;
			OID oid = new OID(s);
			if (!oid.isValid())
				throw new IllegalArgumentException("illegal oid [" + s + "]");
			this.oids.add(oid);
		}
		if (this.oids.isEmpty())
			throw new IllegalArgumentException("no oid to poll: [" + oids + "]");
	}

	/**
	 * 解析代理地址，顺带取出community
	 */
	private Address parseAddress(String url) {
		String s = url.trim();
		if (s.regionMatches(true, 0, "snmp://", 0, 7))
			s = s.substring(7);
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			if (at > 0)
				community = s.substring(0, at);
			s = s.substring(at + 1);
		}
		String protocol = GenericAddress.TYPE_UDP;
		int colon = s.indexOf(':');
		if (colon > 0) {
			String prefix = s.substring(0, colon);
			if (GenericAddress.TYPE_UDP.equalsIgnoreCase(prefix)
					|| GenericAddress.TYPE_TCP.equalsIgnoreCase(prefix)) {
				protocol = prefix.toLowerCase();
				s = s.substring(colon + 1);
			}
		}
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		if (s.indexOf('/') < 0) {
			int c = s.lastIndexOf(':');
			if (c > 0 && s.indexOf(':') == c)
				// host:port（IPv6地址含多个冒号，不按此处理）
				s = s.substring(0, c) + "/" + s.substring(c + 1);
			else
				s = s + "/" + DEFAULT_PORT;
		}
		Address a = GenericAddress.parse(protocol + ":" + s);
		if (a == null || !a.isValid())
			throw new IllegalArgumentException("illegal snmp address [" + url + "]");
		return a;
	}

	/**
	 * 轮询，直到当前线程被中断
	 */
	public void run() {
		Snmp snmp = null;
		try {
			TransportMapping<? extends Address> transport;
			if (targetAddress instanceof TcpAddress)
				transport = new DefaultTcpTransportMapping();
			else
				transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);
			snmp.listen();
			CommunityTarget<Address> target = new CommunityTarget<Address>(
					targetAddress, new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(REQUEST_TIMEOUT);
			target.setRetries(REQUEST_RETRIES);
			logger.info("snmp engine polls " + targetAddress + " every " + time
					+ "ms for " + oids);
			long next = System.currentTimeMillis();
			while (!Thread.currentThread().isInterrupted()) {
				poll(snmp, target);
				next += time;
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				else
					next = System.currentTimeMillis();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			logger.error("snmp engine of [" + address + "] can not start.", e);
		} finally {
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException e) {
					logger.error("snmp engine close error.", e);
				}
			}
			logger.info("snmp engine of [" + address + "] stopped.");
		}
	}

	/**
	 * GET一次并调用交易
	 */
	private void poll(Snmp snmp, CommunityTarget<Address> target) {
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		for (OID oid : oids)
			pdu.add(new VariableBinding(oid));
		PDU response;
		try {
			ResponseEvent<Address> event = snmp.send(pdu, target);
			response = event == null ? null : event.getResponse();
			if (response == null) {
				Exception error = event == null ? null : event.getError();
				logger.warn("snmp agent [" + targetAddress + "] no response"
						+ (error == null ? " (timeout)." : ": " + error.getMessage()));
				return;
			}
		} catch (IOException e) {
			logger.error("snmp request to [" + targetAddress + "] failed.", e);
			return;
		}
		if (response.getErrorStatus() != PDU.noError) {
			logger.warn("snmp agent [" + targetAddress + "] error: "
					+ response.getErrorStatusText() + " (index "
					+ response.getErrorIndex() + ").");
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (VariableBinding vb : response.getVariableBindings())
			values.put(vb.getOid().toDottedString(), vb.toValueString());
		if (logger.isDebugEnabled())
			logger.debug("snmp values of [" + targetAddress + "]: " + values);
		try {
			ResultMsg msg = new Client().call(interfaceName, transactionName,
					new Object[] { values });
			if (msg == null)
				logger.warn("transaction " + interfaceName + "." + transactionName
						+ " returned nothing.");
		} catch (RuntimeException e) {
			logger.error("transaction " + interfaceName + "." + transactionName
					+ " failed.", e);
		}
	}
}
