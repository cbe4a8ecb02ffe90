/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A field: a tag and its value.
 */
package imix;

public class Field<T> {

	private final int tag;

	private final T object;

	public Field(int tag, T object) {
		this.tag = tag;
		this.object = object;
	}

	public int getTag() {
		return tag;
	}

	public T getObject() {
		return object;
	}
}
