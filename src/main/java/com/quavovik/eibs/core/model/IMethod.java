/*
 * Serializable description of a method by return type, name, a list of Property parameters, an
 * implementation string, and the interface and transaction names that go with it.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.bean.Property;

import java.io.Serializable;
import java.util.List;

public abstract interface IMethod
  extends Serializable
{
  public abstract String getReturnType();
  
  public abstract void setReturnType(String paramString);
  
  public abstract String getName();
  
  public abstract void setName(String paramString);
  
  public abstract List<Property> getParams();
  
  public abstract void setParams(List<Property> paramList);
  
  public abstract String getImpl();
  
  public abstract void setImpl(String paramString);
  
  public abstract String getinterfaceName();
  
  public abstract void setinterfaceName(String paramString);
  
  public abstract String gettransactionName();
  
  public abstract void settransactionName(String paramString);
  
  /**
   * Redeclaring equals adds no requirement the compiler checks, because Object's version already
   * satisfies it.
   */
  public abstract boolean equals(Object paramObject);
}
