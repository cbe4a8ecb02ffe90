/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A message: a header (MsgType is tag 35), body fields and groups.
 */
package imix;

public class Message extends FieldMap {

	/** Tag of MsgType in the header. */
	public static final int MSG_TYPE = 35;

	private final Header header = new Header();

	protected Message(String msgType) {
		header.setString(MSG_TYPE, msgType);
	}

	public Header getHeader() {
		return header;
	}

	public static class Header extends FieldMap {
	}
}
