/*
 * Describes a call node in the definition tree, which names an interface and a transaction
 * together with a tag, scope, type, mode and an ordered list of argument definitions. Further
 * string attributes hold an XPath expression, a pre setting and a merge setting.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface ICallDef extends IAbsDef {
    public String getTag();

    public void setTag(String tag);

    public String getScope();

    public void setScope(String scope);

    public String getInterfaceName();

    public void setInterfaceName(String interfaceName);

    public String getTransactionName();

    public void setTransactionName(String transactionName);

    public String getType();

    public void setType(String type);

    public List<IArgumentDef> getArguments();

    public void setArguments(List<IArgumentDef> arguments);

    public String getMode();

    public void setMode(String mode);

    /**
     * The XPath expression is held only as text; nothing in this interface evaluates it.
     */
    public String getXpath();

    public void setXpath(String xpath);

    public String getPre();

    public void setPre(String pre);

    public String getMerge();

    public void setMerge(String merge);

}
