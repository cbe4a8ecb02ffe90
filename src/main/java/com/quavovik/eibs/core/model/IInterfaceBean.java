/*
 * Identified bean definition that holds a list of InterfaceBean.Method entries and an impl flag.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.bean.InterfaceBean;

import java.util.List;

public abstract interface IInterfaceBean
  extends IDefinition
{
  public abstract List<InterfaceBean.Method> getMethods();
  
  public abstract void setMethods(List<InterfaceBean.Method> paramList);
  
  public abstract boolean isImpl();
  
  public abstract void setImpl(boolean paramBoolean);
}
