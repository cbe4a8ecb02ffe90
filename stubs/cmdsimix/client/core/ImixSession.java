/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * A session of user on market. There is no CFETS server, so the session is local: creating it logs on
 * (Listener.onLogon), stop() logs out (Listener.onLogout), start() logs on again. A message sent on a
 * logged-on session gets its header (SenderCompID 49 = user, TargetCompID 56 = market, MsgSeqNum 34,
 * SendingTime 52) and is handed to the application (Listener.toApp); on a logged-off session send returns false.
 * What the counterparty sends (e.g. market data answering a request) comes in through next(message), as in
 * QuickFIX's Session.next: on a logged-on session it is handed to Listener.fromApp. lookupSession finds a
 * session of this application by user and market.
 */
package cmdsimix.client.core;

import imix.ConfigError;
import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ImixSession {

	private final String userName;

	private final String market;

	private boolean started = false;

	private int msgSeqNum = 0;

	public ImixSession(String userName, String password, String market)
			throws ConfigError, ImixSessionExistingException {
		if (userName == null || userName.length() == 0) {
			throw new ConfigError("IMIX session without user name");
		}
		this.userName = userName;
		this.market = market;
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
		Listener listener = ImixApplication.getListener();
		if (!isStarted()) {
			return false;
		}
		listener.fromApp(message, this);
		return true;
	}

	public boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}

	public boolean start() throws ConfigError {
		Listener listener = ImixApplication.getListener();
		synchronized (this) {
			if (started) {
				return true;
			}
			started = true;
			msgSeqNum = 0;
		}
		listener.onLogon(this);
		return true;
	}

	public void stop() {
		synchronized (this) {
			if (!started) {
				return;
			}
			started = false;
		}
		try {
			ImixApplication.getListener().onLogout(this);
		} catch (ConfigError e) {
			// the application has no listener any more: nobody to tell
		}
	}

	public boolean send(Message message) throws ConfigError {
		Listener listener = ImixApplication.getListener();
		synchronized (this) {
			if (!started) {
				return false;
			}
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			message.getHeader().setString(49, userName);
			message.getHeader().setString(56, market);
			message.getHeader().setInt(34, ++msgSeqNum);
			message.getHeader().setString(52, utc.format(new Date()));
		}
		listener.toApp(message, this);
		return true;
	}
}
