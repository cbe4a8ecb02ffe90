/*
 * Stand-in for the CFETS CMDS IMIX client, which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use.
 * A session for the same user and market already exists in this application.
 */
package cmdsimix.client.core;

public class ImixSessionExistingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImixSessionExistingException(String message) {
		super(message);
	}
}
