/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A field holds a value its message does not allow.
 */
package imix;

public class IncorrectTagValue extends Exception {
	private static final long serialVersionUID = 1L;
}
