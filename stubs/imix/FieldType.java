/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * The type of a field as named in the data dictionary: NumInGroup (type="NUMINGROUP", the count field of a
 * repeating group) or any other.
 */
package imix;

public enum FieldType {
	NumInGroup, Other;

	static FieldType forName(String name) {
		return "NUMINGROUP".equalsIgnoreCase(name) ? NumInGroup : Other;
	}
}
