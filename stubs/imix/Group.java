/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A repeating group: a field map under a count tag (field), whose first field is the delimiter (delim).
 */
package imix;

public class Group extends FieldMap {
	private static final long serialVersionUID = 1L;

	private final int field;

	private final int delim;

	public Group(int field, int delim) {
		this.field = field;
		this.delim = delim;
	}

	public int getFieldTag() {
		return field;
	}

	public int delim() {
		return delim;
	}
}
