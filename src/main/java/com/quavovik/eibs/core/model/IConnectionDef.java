/*
 * Describes a connection that is both executable and a node of the definition tree. It carries
 * named property definitions, a type, an encoding, a joined id, pooling and keep-alive flags, pool
 * settings and an untyped list of child objects. A separate string map holds the entries passed to
 * addEncryptProperty. combine takes a second connection definition of the same interface.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.core.model.impl.ConnectionDef;

import java.util.List;
import java.util.Map;

public interface IConnectionDef extends IExecutableDef, IAbsDef {
    public Map<String, IPropertyDef> getPropertyMap();

    public IPropertyDef getProperty(String key);

    public void addProperty(String key, IPropertyDef propertyDef);

    public void addProperty(String key, String value);

    /**
     * This overload takes no key argument, so any key must come from the property definition
     * itself.
     */
    public void addProperty(IPropertyDef propertyDef);

    /**
     * The child list is typed as Object, so this interface places no limit on what kind of entry
     * it accepts.
     */
    public void addSub(Object obj);

    public void setType(String type);

    public String getType();

    public void setEncoding(String encoding);

    public String getEncoding();

    public String getJoinedid();

    public void setJoinedid(String joinedid);

    /**
     * Pool settings use the nested ConnectionDef.PoolSetting type, which ties this interface to
     * that implementation class.
     */
    public ConnectionDef.PoolSetting getPoolSetting();

    public void setPoolSetting(ConnectionDef.PoolSetting poolSetting);

    public boolean isPooled();

    public void setPooled(boolean pooled);

    public boolean getKeepalive();

    public void setKeepalive(boolean keepalive);

    public List<Object> getSubList();

    public void setSubList(List<Object> subList);

    void combine(IConnectionDef connectionDef);

    /**
     * Encrypted properties arrive as raw key and value strings and are read back as a whole
     * through getEncryptPropMap.
     */
    void addEncryptProperty(String key, String value);

    public Map<String, String> getEncryptPropMap();

}
