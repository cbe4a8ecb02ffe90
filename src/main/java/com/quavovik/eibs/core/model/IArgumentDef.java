/*
 * Describes one argument node of the definition tree through paired string accessors for its id,
 * type, value, direction and description.
 */
package com.quavovik.eibs.core.model;

public interface IArgumentDef extends IAbsDef {

    public String getId();

    public void setId(String id);

    public String getType();

    public void setType(String type);

    public String getValue();

    public void setValue(String value);

    public String getDirection();

    public void setDirection(String direction);

    public String getDescription();

    public void setDescription(String description);

}
