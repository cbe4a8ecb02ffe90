/*
 * Models a filter node that XStream maps with NullStringConverter. Attributes ref, type, via,
 * scope, encoding, tag and times come from XML, and child definitions collect in subList. combine
 * copies in the id, execute class and a map of shared string properties. Encoding and times are
 * defaulted lazily on first read, and getUnique yields "filter:" plus ref, which AbsDef.toString
 * uses for the path. Level and error description are plain holders that XStream omits.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.converter.NullStringConverter;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("filter")
@XStreamConverter(NullStringConverter.class)
public class FilterDef extends AbsDef implements IFilterDef {
	private static final long serialVersionUID = 1L;

	@XStreamOmitField
	private String id;

	@XStreamAsAttribute
	private String ref;

	@XStreamAsAttribute
	private String type;
	@XStreamAsAttribute
	private String via;
	@XStreamAsAttribute
	private String scope;
	@XStreamOmitField
	private String executeClass;
	/**
	 * Plain string settings that XStream omits; combine replaces the whole map rather than merging
	 * into it.
	 */
	@XStreamOmitField
	private Map<String, String> commonsPropertyMap = new HashMap<String, String>();

	@XStreamImplicit
	private List<IAbsDef> subList = new ArrayList<IAbsDef>();
	@XStreamAsAttribute
	private String encoding;
	private String importfile;

	@XStreamAsAttribute
	private String tag;
	@XStreamAsAttribute
	private String times;
	
	@XStreamOmitField
	private String errorDescription;
	
	@XStreamOmitField
	private String level;

	public String getRef() {
		return this.ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExecuteClass() {
		return this.executeClass;
	}

	public void setExecuteClass(String executeClass) {
		this.executeClass = executeClass;
	}

	public List<IAbsDef> getSubList() {
		return this.subList;
	}

	public void setSubList(List<IAbsDef> subList) {
		this.subList = subList;
	}

	public String getEncoding() {
		// When StringUtil.isEmpty reports the encoding empty, SYS_ENCODING from sys.properties is
		// fetched and stored, so later reads skip the lookup and the value becomes part of equals
		// and hashCode.
		if (StringUtil.isEmpty(this.encoding)) {
			this.encoding = PropertyUtil.getProperty("sys.properties", 
				"SYS_ENCODING");
		}
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getImportfile() {
		return this.importfile;
	}

	public void setImportfile(String importfile) {
		this.importfile = importfile;
	}

	public Map<String, String> getCommonsPropertyMap() {
		return this.commonsPropertyMap;
	}

	public String getCommonsProperty(String key) {
		String value = this.commonsPropertyMap.get(key);
		return value;
	}

	public void addCommonsProperty(String key, String value) {
		this.commonsPropertyMap.put(key, value);
	}

	/**
	 * Null children are silently ignored, so subList never holds null through this method.
	 */
	public void addSub(IAbsDef def) {
		if (def != null)
			this.subList.add(def);
	}

	public String getScope() {
		return this.scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void combine(IFilterDef filterDef) {
		this.executeClass = filterDef.getExecuteClass();
		this.id = filterDef.getId();
		// The other filter's map is taken by reference, not copied. When the other is a FilterDef,
		// whose getter returns its own field, later addCommonsProperty calls on either object show
		// in both. Ref, type, scope and subList stay as they were.
		this.commonsPropertyMap = filterDef.getCommonsPropertyMap();
	}

	/**
	 * Reflects over non-transient fields, including subList and the commons map; parentDef is
	 * transient and excluded. Calling getEncoding or getTimes can fill a field and so change the
	 * result and the hash.
	 */
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}

	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	public String getTimes() {
		if (StringUtil.isEmpty(this.times)) {
			// The default "1" is stored on first read, so the field is no longer empty afterwards.
			this.times = "1";
		}
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getVia() {
		return this.via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String description) {
		errorDescription = description;
	}

	@Override
	public String getUnique() {
		// A null ref gives "filter:null".
		return new StringBuilder().append("filter:").append(this.ref).toString();
	}

	@Override
	public String getLevel() {
		return level;
	}

	@Override
	public void setLevel(String level) {
		this.level = level;		
	}
}
