/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * The client application: initialize(listener, path) registers the listener that receives the sessions'
 * callbacks and the client's configuration path (which must exist); stop() logs out every session and
 * releases them. There is no CFETS server: sessions are local (see ImixSession).
 */
package cmdsimix.client.core;

import imix.ConfigError;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImixApplication {

	private static Listener listener;

	private static String path;

	private static final Map<String, ImixSession> sessions = new LinkedHashMap<String, ImixSession>();

	public static synchronized void initialize(Listener listener, String path) throws ConfigError {
		if (listener == null) {
			throw new ConfigError("no listener");
		}
		if (path == null || !new File(path).exists()) {
			throw new ConfigError("IMIX configuration path not found: " + path);
		}
		ImixApplication.listener = listener;
		ImixApplication.path = path;
	}

	public static void stop() {
		List<ImixSession> running;
		synchronized (ImixApplication.class) {
			running = new ArrayList<ImixSession>(sessions.values());
			sessions.clear();
		}
		for (ImixSession session : running) {
			session.stop();
		}
		synchronized (ImixApplication.class) {
			listener = null;
		}
	}

	/** The configuration path given to initialize, or null. */
	public static synchronized String getPath() {
		return path;
	}

	static synchronized Listener getListener() throws ConfigError {
		if (listener == null) {
			throw new ConfigError("ImixApplication is not initialized");
		}
		return listener;
	}

	static synchronized ImixSession lookup(String key) {
		return sessions.get(key);
	}

	static synchronized void register(String key, ImixSession session) throws ConfigError, ImixSessionExistingException {
		getListener();
		if (sessions.containsKey(key)) {
			throw new ImixSessionExistingException("IMIX session " + key + " already exists");
		}
		sessions.put(key, session);
	}
}
