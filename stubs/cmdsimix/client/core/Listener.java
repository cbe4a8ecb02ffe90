/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * The application's callbacks: logon/logout of a session, messages it sends (toApp) and receives (fromApp).
 */
package cmdsimix.client.core;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

public interface Listener {

	void onLogon(ImixSession imixSession);

	void onLogout(ImixSession imixSession);

	void toApp(Message message, ImixSession imixSession);

	void fromApp(Message message, ImixSession imixSession)
			throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue;
}
