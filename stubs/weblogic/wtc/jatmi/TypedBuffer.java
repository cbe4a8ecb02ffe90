/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A Tuxedo typed buffer: FML32, STRING or CARRAY.
 */
package weblogic.wtc.jatmi;

public interface TypedBuffer {
}
