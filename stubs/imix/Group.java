/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A repeating group: a field map under a count tag (field). delim, the group's first field, only matters
 * on the wire, which this stand-in does not have.
 */
package imix;

public class Group extends FieldMap {

	private final int field;

	public Group(int field, int delim) {
		this.field = field;
	}

	public int getFieldTag() {
		return field;
	}
}
