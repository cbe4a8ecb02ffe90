/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * MarketDataSnapshotFullRefresh (MsgType W).
 */
package imix.imix10;

import imix.Message;

public class MarketDataSnapshotFullRefresh extends Message {
	public static final String MSGTYPE = "W";

	public MarketDataSnapshotFullRefresh() {
		super(MSGTYPE);
	}
}
