/*
 * Base contract for serializable definitions that are identified by a string id.
 */
package com.quavovik.eibs.core.model;

import java.io.Serializable;

public interface IDefinition extends Serializable {
    String getId();

    void setId(String id);

}
