/*
 * Polls a fixed set of OIDs on one SNMPv2c agent over UDP and hands each clean answer to a
 * transaction. The constructor parses the OID list and the address into oids and target once; run
 * opens an Snmp session and repeats poll then a sleep of time ms until the thread is interrupted.
 * poll sends one GET and, on an error-free response, passes the OID-to-value map to Client.call. A
 * timeout or error status is logged and skipped, while an IOException from a send ends run.
 */
package com.quavovik.snmp.server;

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
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP采集引擎：每隔time毫秒向address处的SNMP代理（SNMPv2c，UDP）GET一次oids，
 * 以读到的值调用交易interfaceName.transactionName，
 * 交易参数this[0]为Map&lt;String,String&gt;（OID点分串 → 值）。
 * 
 * address格式：[community@]host[:port]，community缺省public，端口缺省161。
 * oids以逗号或空白分隔。
 * run()阻塞执行，所在线程被中断时结束。
 */
public class SnmpEngine {
	private int time;
	private List<OID> oids = new ArrayList<OID>();
	private String interfaceName;
	private String transactionName;
	private Logger logger;
	private CommunityTarget<Address> target = new CommunityTarget<Address>();

	public SnmpEngine(String address, int time, String oids,
			String interfaceName, String transactionName, Logger logger) {
		this.time = time;
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.logger = logger;
		// Trimming first keeps split from yielding an empty leading token; "1.3.6.1.2.1.1.3.0,
		// 1.3.6.1.2.1.1.5.0" gives two OIDs.
		for (String s : oids.trim().split("[,\\s]+"))
			this.oids.add(new OID(s));
		int at = address.lastIndexOf('@');
		String hostPort = address.substring(at + 1);
		if (hostPort.indexOf(':') < 0)
			hostPort += ":161";
		target.setAddress(GenericAddress.parse("udp:" + hostPort.replace(':', '/')));
		target.setCommunity(new OctetString(at < 0 ? "public" : address.substring(0, at)));
		target.setVersion(SnmpConstants.version2c);
	}

	/**
	 * 轮询，直到当前线程被中断
	 */
	public void run() {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			// listen() starts the transport so that responses to the synchronous sends can be
			// received.
			snmp.listen();
			logger.info("snmp engine polls " + target.getAddress() + " every " + time + "ms for " + oids);
			while (!Thread.currentThread().isInterrupted()) {
				poll(snmp);
				Thread.sleep(time);
			}
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws; setting it again lets the
			// caller see the interruption.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			logger.error("snmp engine of [" + target.getAddress() + "] failed.", e);
		}
		logger.info("snmp engine of [" + target.getAddress() + "] stopped.");
	}

	/**
	 * GET一次并调用交易
	 */
	private void poll(Snmp snmp) throws IOException {
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		for (OID oid : oids)
			pdu.add(new VariableBinding(oid));
		// send blocks until a response arrives or the target's timeout passes; a null response
		// means no answer in that time.
		PDU response = snmp.send(pdu, target).getResponse();
		if (response == null || response.getErrorStatus() != PDU.noError) {
			logger.warn("snmp agent [" + target.getAddress() + "] answered "
					+ (response == null ? "nothing (timeout)." : response.getErrorStatusText()));
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (VariableBinding vb : response.getVariableBindings())
			values.put(vb.getOid().toDottedString(), vb.toValueString());
		new Client().call(interfaceName, transactionName, new Object[] { values });
	}
}
