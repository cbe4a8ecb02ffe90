/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * The type of a field as named in the data dictionary (type="NUMINGROUP" etc.); one instance per name,
 * so types compare with ==.
 */
package imix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FieldType {

	private static final Map<String, FieldType> TYPES = new ConcurrentHashMap<String, FieldType>();

	/** The count field of a repeating group. */
	public static final FieldType NumInGroup = forName("NUMINGROUP");

	private final String name;

	private FieldType(String name) {
		this.name = name;
	}

	public static FieldType forName(String name) {
		return TYPES.computeIfAbsent(name.toUpperCase(), FieldType::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
