/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * MarketDataRequest (MsgType V).
 */
package imix.imix10;

import imix.Message;
import imix.field.SubscriptionRequestType;

public class MarketDataRequest extends Message {
	public static final String MSGTYPE = "V";

	public MarketDataRequest() {
		super(MSGTYPE);
	}

	public void set(SubscriptionRequestType value) {
		setField(value);
	}
}
