/*
 * Parses the links property into link descriptions and runs one LinkDispatch per link. The fixed
 * pool has one thread per link, so every dispatch gets its own thread. Each SimplexLink gets the
 * timeout, a Heartbeat built from interval and the heartbeat bytes, and a ReceiveDetect built from
 * detect. The dispatches are kept so that close can stop each one and then shut the pool down.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.server.link_v2_0.Heartbeat;
import com.quavovik.eibs.server.link_v2_0.Link;
import com.quavovik.eibs.server.link_v2_0.LinkData;
import com.quavovik.eibs.server.link_v2_0.LinkDispatch;
import com.quavovik.eibs.server.link_v2_0.LinkParser;
import com.quavovik.eibs.server.link_v2_0.ReceiveDetect;
import com.quavovik.eibs.server.link_v2_0.SimplexLink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkServer extends AbsServer {
	private List<LinkDispatch> dispatchs = new ArrayList<LinkDispatch>();
	private ExecutorService executorService;

	public LinkServer(Context context, IServiceDef serviceDef, ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	public void run() {
		this.logger.info(this.context, "############LinkServer starting .############");

		String links = getRequiredPropertyValue("links");

		int headTagLen = Integer.valueOf(getRequiredPropertyValue("head_tag_len")).intValue();

		String heartbeat = getPropertyValue("heartbeat");

		String fin = getPropertyValue("fin");

		// interval, detect and timeout are parsed here with no check, so each one must hold a
		// number.
		long interval = Long.valueOf(getPropertyValue("interval")).longValue();

		long detect = Long.valueOf(getPropertyValue("detect")).longValue();

		int timeout = Integer.valueOf(getPropertyValue("timeout")).intValue();

		String interfaceName = getRequiredPropertyValue("interfaceName");
		String transcationId = getRequiredPropertyValue("transactionName");

		List<LinkData> datas = LinkParser.createSimplexLinkDatas(links);
		// Executors rejects a pool size of zero, so a links value that parses to no links fails
		// here with IllegalArgumentException.
		this.executorService = Executors.newFixedThreadPool(datas.size());
		for (LinkData data : datas) {
			Link link = new SimplexLink(data, BeaLogFactory.getBeaLog(context));
			link.setTimeout(timeout);
			// heartbeat and fin are turned into bytes with the platform default charset and must
			// not be null.
			Heartbeat hb = new Heartbeat(interval, heartbeat.getBytes(), link);

			ReceiveDetect receiveDetect = new ReceiveDetect(detect, link);

			link.setHeartbeat(hb);
			link.setReceiveDetect(receiveDetect);

			LinkDispatch dispatch = new LinkDispatch(link, interfaceName, transcationId);
			dispatch.setHeadTagLen(headTagLen);
			dispatch.setFin(fin.getBytes());

			this.dispatchs.add(dispatch);

			// submit returns at once, so the finished message below marks that all dispatches were
			// handed off, not that the links have ended.
			this.executorService.submit(dispatch);
		}
		this.logger.info(this.context, "############LinkServer is finished.############");
	}

	public void close() {
		// executorService is created in run, so close must come after run; each dispatch is told
		// to stop before shutdownNow interrupts the pool threads.
		for (LinkDispatch dispatch : this.dispatchs) {
			dispatch.interrupted();
		}
		this.executorService.shutdownNow();
	}
}
