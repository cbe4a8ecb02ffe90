/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * The IMIX configuration (application, session or data dictionary) is missing or wrong.
 */
package imix;

public class ConfigError extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigError(String message) {
		super(message);
	}

	public ConfigError(String message, Throwable cause) {
		super(message, cause);
	}
}
