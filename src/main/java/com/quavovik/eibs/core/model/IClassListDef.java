/*
 * Serializable holder for a list of entries, typed by the concrete ClassDef class rather than the
 * IClassDef interface.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.core.model.impl.ClassDef;

import java.io.Serializable;
import java.util.List;

public abstract interface IClassListDef
  extends Serializable
{
  public abstract List<ClassDef> getclassList();
  
  public abstract void setclassList(List<ClassDef> paramList);
}
