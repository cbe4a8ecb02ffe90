/*
 * Describes a counter by a table name, a source, a main SQL statement, an initialization SQL
 * statement, a value and a before-step flag. Unlike most definitions here, it extends neither
 * IAbsDef nor IDefinition, so it has no id and no parent link.
 */
package com.quavovik.eibs.core.model;

public abstract interface ICounterDef
{
  public abstract String getTblnam();
  
  public abstract void setTblnam(String paramString);
  
  public abstract String getSource();
  
  public abstract void setSource(String paramString);
  
  public abstract String getSql();
  
  public abstract void setSql(String paramString);
  
  public abstract String getInitSql();
  
  public abstract void setInitSql(String paramString);
  
  public abstract String getValue();
  
  public abstract void setValue(String paramString);
  
  public abstract boolean getBeforeStep();
  
  public abstract void setBeforeStep(boolean paramBoolean);
}
