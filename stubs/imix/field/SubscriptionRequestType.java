/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * SubscriptionRequestType (tag 263) of a market data request, e.g. '3' and '4' as CMDSListenerConnection sends.
 */
package imix.field;

import imix.Field;

public class SubscriptionRequestType extends Field<Character> {
	public static final int FIELD = 263;

	public SubscriptionRequestType(char value) {
		super(FIELD, value);
	}
}
