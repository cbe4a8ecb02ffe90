/*
 * Contract for a node in a definition tree, giving it a parent link, a unique key, a label, and a
 * test of which node class it sits under.
 */
package com.quavovik.eibs.core.model;

public interface IAbsDef {
    void setParentDef(IAbsDef parentDef);

    IAbsDef getParentDef();

    String getUnique();

    boolean subNodeOf(Class<? extends IAbsDef> defClazz);

    void setLabel(String label);

    String getLabel();
}
