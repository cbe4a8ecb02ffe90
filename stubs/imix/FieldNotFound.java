/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A field asked for is not in the field map.
 */
package imix;

public class FieldNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public FieldNotFound(String message) {
		super(message);
	}
}
