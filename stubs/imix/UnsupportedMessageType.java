/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A message type the application does not handle.
 */
package imix;

public class UnsupportedMessageType extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedMessageType(String message) {
		super(message);
	}
}
