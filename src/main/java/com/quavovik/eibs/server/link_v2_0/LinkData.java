/*
 * Holder for one simplex link: a send IP and port plus a receive port, as built by LinkParser.
 */
package com.quavovik.eibs.server.link_v2_0;

public class LinkData {
	private String sendIP;
	private int sendPort;
	private int recevicePort;

	public LinkData(String sendIP, int sendPort, int recevicePort) {
		this.sendIP = sendIP;
		this.sendPort = sendPort;
		this.recevicePort = recevicePort;
	}

	public String getSendIP() {
		return sendIP;
	}

	public int getSendPort() {
		return sendPort;
	}

	public int getRecevicePort() {
		return recevicePort;
	}
}
