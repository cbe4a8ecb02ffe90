/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * Hands a received message to the onMessage method for its type; a message of a type with no onMessage
 * here, or whose onMessage is not overridden, raises UnsupportedMessageType.
 */
package cmdsimix.client.core;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;
import imix.imix10.MarketDataSnapshotFullRefresh;

public class IMIXMessageCracker {

	public void messageCrack(Message message) throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		if (!(message instanceof MarketDataSnapshotFullRefresh)) {
			throw new UnsupportedMessageType("unsupported MsgType " + message.getHeader().getString(Message.MSG_TYPE));
		}
		onMessage((MarketDataSnapshotFullRefresh) message);
	}

	public void onMessage(MarketDataSnapshotFullRefresh message)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		throw new UnsupportedMessageType("MarketDataSnapshotFullRefresh is not handled");
	}
}
