/*
 * Describes one field as a tree node with tag and etag names, type, fill, fixed and variable size,
 * a required flag, group, value, scope, code table, ref, split and direct settings. A field can
 * also carry a mixed list of convertors and validators, argument definitions, a single validator
 * name and nested subfield definitions. Subfields are themselves fields.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IFieldDef extends IAbsDef {

	public String getId();

	public void setId(String id);

	public String getTag();

	public void setTag(String tag);

	public String getEtag();

	public void setEtag(String etag);

	public String getType();

	public void setType(String type);

	public String getFill();

	public void setFill(String fill);

	public String getSize();

	public void setSize(String size);

	public String getVarSize();

	public void setVarSize(String varSize);

	public boolean isRequired();

	public void setRequired(boolean required);

	public String getGroup();

	public void setGroup(String group);

	public String getDescription();

	public void setDescription(String description);

	public String getValue();

	public void setValue(String value);
	
	public String getScope();

	public void setScope(String scope);
	
	public String getCodetable();

	public void setCodetable(String codetable);

	/**
	 * Convertors and validators share this one list, which is typed as Object, so code that reads
	 * it must check the type of each entry.
	 */
	public List<Object> getConvertorsAndValidators();

	public void setConvertorsAndValidators(List<Object> convertors);
	
	public void setArguments(List<IArgumentDef> arguments);

	public List<IArgumentDef> getAuguments();

	public String getValidator();

	public void setValidator(String validator);

	public String getRef();

	public void setRef(String ref);

	/**
	 * ISubfieldDef extends this interface, so each subfield can hold its own subfields and the
	 * structure can nest to any depth.
	 */
	public List<ISubfieldDef> getSubfields();

	public void setSubfields(List<ISubfieldDef> list);

	public String getSplit();

	public void setSplit(String splict);

	public String getDirect();

	public void setDirect(String direct);

}
