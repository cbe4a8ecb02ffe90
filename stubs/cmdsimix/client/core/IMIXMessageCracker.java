/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * Hands a received message to the onMessage method for its MsgType (header tag 35); a message of a type
 * with no onMessage here, or whose onMessage is not overridden, raises UnsupportedMessageType.
 */
package cmdsimix.client.core;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;
import imix.imix10.MarketDataSnapshotFullRefresh;

public class IMIXMessageCracker {

	public void messageCrack(Message message) throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		String msgType = message.getHeader().getString(Message.MSG_TYPE);
		if (MarketDataSnapshotFullRefresh.MSGTYPE.equals(msgType)) {
			MarketDataSnapshotFullRefresh snapshot;
			if (message instanceof MarketDataSnapshotFullRefresh) {
				snapshot = (MarketDataSnapshotFullRefresh) message;
			} else {
				snapshot = new MarketDataSnapshotFullRefresh();
				snapshot.copyFrom(message);
			}
			onMessage(snapshot);
		} else {
			throw new UnsupportedMessageType("unsupported MsgType " + msgType);
		}
	}

	public void onMessage(MarketDataSnapshotFullRefresh message)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		throw new UnsupportedMessageType("MarketDataSnapshotFullRefresh is not handled");
	}
}
