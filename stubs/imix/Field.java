/*
 * Stand-in for the CFETS IMIX SDK (a QuickFIX-style API), which no registry serves: only what imix/CMDSClientListener,
 * imix/Reconnect and core/service/instance/impl/CMDSListenerConnection use, plus what is needed to build messages.
 * A field: a tag and its value.
 */
package imix;

import java.io.Serializable;

public class Field<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int tag;

	private T object;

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

	public void setObject(T object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return tag + "=" + object;
	}
}
