/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * The client application: initialize(listener, path) registers the listener that receives the sessions'
 * callbacks and the client's configuration directory; stop() logs out every session and releases them.
 * There is no CFETS server: sessions are local (see ImixSession).
 */
package cmdsimix.client.core;

import imix.ConfigError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImixApplication {

	static volatile Listener listener;

	private static volatile String path;

	private static final Map<String, ImixSession> sessions = new ConcurrentHashMap<String, ImixSession>();

	public static void initialize(Listener listener, String path) {
		ImixApplication.listener = listener;
		ImixApplication.path = path;
	}

	public static void stop() {
		for (ImixSession session : sessions.values()) {
			session.stop();
		}
		sessions.clear();
		listener = null;
	}

	/** The configuration directory given to initialize. */
	public static String getPath() {
		return path;
	}

	static Listener getListener() throws ConfigError {
		Listener l = listener;
		if (l == null) {
			throw new ConfigError("ImixApplication is not initialized");
		}
		return l;
	}

	static ImixSession lookup(String key) {
		return sessions.get(key);
	}

	static void register(String key, ImixSession session) throws ConfigError, ImixSessionExistingException {
		getListener();
		if (sessions.putIfAbsent(key, session) != null) {
			throw new ImixSessionExistingException("IMIX session " + key + " already exists");
		}
	}
}
