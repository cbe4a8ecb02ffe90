/*
 * Stand-in for the host platform's org.sss.common.model.IStream (an internal library no registry serves):
 * only what server/manager/StreamImpl implements with @Override. A named value of the host platform.
 */
package org.sss.common.model;

public interface IStream {

	String getValue();

	String setValue(String value);
}
