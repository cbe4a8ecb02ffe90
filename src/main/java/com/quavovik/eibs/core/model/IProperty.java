/*
 * Serializable description of a property by name, type and flg strings. Its redeclared equals adds
 * nothing the compiler checks, since every class inherits Object.equals.
 */
package com.quavovik.eibs.core.model;

import java.io.Serializable;

public abstract interface IProperty
  extends Serializable
{
  public abstract String getName();
  
  public abstract void setName(String paramString);
  
  public abstract String getType();
  
  public abstract void setType(String paramString);
  
  public abstract boolean equals(Object paramObject);
  
  public abstract String getFlg();
  
  public abstract void setFlg(String paramString);
}
