/*
 * Serializable contract for a bean that is described by class, package and implementation names,
 * and that exposes a string buffer and an execute action.
 */
package com.quavovik.eibs.core.model;

import java.io.Serializable;

public abstract interface IBean
  extends Serializable
{
  public abstract String getClassName();
  
  public abstract void setClassName(String paramString);
  
  public abstract String getPackageName();
  
  public abstract void setPackageName(String paramString);
  
  public abstract String getImplName();
  
  public abstract void setImplName(String paramString);
  
  /**
   * The buffer is a mutable StringBuffer rather than a String.
   */
  public abstract StringBuffer getSb();
  
  public abstract void execute();
  
  /**
   * Redeclaring equals here adds no requirement the compiler checks, because every implementer
   * already inherits Object.equals.
   */
  public abstract boolean equals(Object paramObject);
}
