/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * A session of user on market. There is no CFETS server, so the session is local: creating it logs on
 * (Listener.onLogon), stop() logs out (Listener.onLogout), start() logs on again. A message sent on a
 * logged-on session gets its MsgSeqNum (34) and is handed to the application (Listener.toApp); on a
 * logged-off session send returns false.
 * The tests play the counterparty with lookupSession, getExpectedSenderNum and next(message), as in
 * QuickFIX's Session.next: on a logged-on session a received message is handed to Listener.fromApp.
 */
package cmdsimix.client.core;

import imix.ConfigError;
import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

public class ImixSession {

	private boolean started = false;

	private int msgSeqNum = 0;

	public ImixSession(String userName, String password, String market)
			throws ConfigError, ImixSessionExistingException {
		ImixApplication.register(userName + "@" + market, this);
		start();
	}

	public static ImixSession lookupSession(String userName, String market) {
		return ImixApplication.lookup(userName + "@" + market);
	}

	/** Number the next message sent will carry (MsgSeqNum). */
	public synchronized int getExpectedSenderNum() {
		return msgSeqNum + 1;
	}

	/** A message received from the counterparty; ignored (false) when the session is logged off. */
	public boolean next(Message message)
			throws ConfigError, UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		if (!isStarted()) {
			return false;
		}
		ImixApplication.getListener().fromApp(message, this);
		return true;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean start() throws ConfigError {
		if (!started) {
			Listener listener = ImixApplication.getListener();
			started = true;
			msgSeqNum = 0;
			listener.onLogon(this);
		}
		return true;
	}

	public synchronized void stop() {
		if (started) {
			started = false;
			// a started session's application still has its listener (ImixApplication.stop stops sessions first)
			ImixApplication.listener.onLogout(this);
		}
	}

	public boolean send(Message message) throws ConfigError {
		Listener listener = ImixApplication.getListener();
		synchronized (this) {
			if (!started) {
				return false;
			}
			message.getHeader().setInt(34, ++msgSeqNum);
		}
		listener.toApp(message, this);
		return true;
	}
}
