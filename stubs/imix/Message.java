/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A message: a header (MsgType is tag 35), body fields and groups.
 */
package imix;

public class Message extends FieldMap {
	private static final long serialVersionUID = 1L;

	/** Tag of MsgType in the header. */
	public static final int MSG_TYPE = 35;

	private final Header header = new Header();

	public Message() {
	}

	protected Message(String msgType) {
		header.setString(MSG_TYPE, msgType);
	}

	public Header getHeader() {
		return header;
	}

	/** Replaces this message's header, fields and groups with copies of those of other. */
	public void copyFrom(Message other) {
		header.setFields(other.header);
		setFields(other);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		header.appendTo(sb);
		appendTo(sb);
		return sb.toString();
	}

	public static class Header extends FieldMap {
		private static final long serialVersionUID = 1L;
	}
}
