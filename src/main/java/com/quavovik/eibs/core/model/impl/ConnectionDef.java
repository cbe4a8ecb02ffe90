/*
 * Models a connection node that XStream maps through ConnectionDefConverter. Attributes such as
 * ref, type, joinedid, encoding and times come from XML, while id, execute class, keepalive and
 * pooling are copied in by combine. Properties live in propertyMap by name, and encryptPropMap
 * redirects a key to the key of its encrypted entry so getProperty can resolve it. Encoding and
 * times are defaulted lazily on first read, and getUnique gives "connection:" plus ref.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.converter.ConnectionDefConverter;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("connection")
@XStreamConverter(ConnectionDefConverter.class)
public class ConnectionDef extends AbsDef implements IConnectionDef {
	private static final long serialVersionUID = 1L;

	@XStreamOmitField
	private String id;
	
	@XStreamAsAttribute
	private String joinedid;
	
	@XStreamAsAttribute
	private String ref;
	@XStreamOmitField
	private String via;
	@XStreamAsAttribute
	private String type;
	@XStreamOmitField
	private String executeClass;
	@XStreamOmitField
	private boolean pooled;
	@XStreamOmitField
	private boolean keepalive;
	@XStreamOmitField
	private PoolSetting poolSetting;
	@XStreamImplicit
	private Map<String,IPropertyDef> propertyMap = new HashMap<String,IPropertyDef>();
	/**
	 * Maps a lookup key to the propertyMap key that actually holds its value; read by getProperty.
	 */
	@XStreamOmitField
	private Map<String, String> encryptPropMap = new HashMap<String, String>();
	/**
	 * Child nodes of any type; addSub drops nulls.
	 */
	@XStreamImplicit
	private List<Object> subList = new ArrayList<Object>();
	@XStreamAsAttribute
	private String encoding;
	@XStreamAsAttribute
	private String times;
	
	@XStreamOmitField
	private String errorDescription;

	public ConnectionDef() {
	}

	public String getRef() {
		return this.ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getVia() {
		return this.via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	/**
	 * With no setting stored, each call returns a new empty PoolSetting that is not kept, so
	 * properties added to it do not persist on this connection.
	 */
	public PoolSetting getPoolSetting() {
		if (this.poolSetting == null) {
			return new PoolSetting();
		}
		return this.poolSetting;
	}

	public void setPoolSetting(PoolSetting poolSetting) {
		this.poolSetting = poolSetting;
	}

	public boolean isPooled() {
		return this.pooled;
	}

	public void setPooled(boolean pooled) {
		this.pooled = pooled;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEncoding() {
		// When StringUtil.isEmpty reports the encoding empty, SYS_ENCODING from sys.properties is
		// read and stored. Later reads reuse it, and the stored value then takes part in equals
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
	
	public String getTimes() {
		// Stores and returns "1" when empty, so a connection without the attribute runs one time.
		if (StringUtil.isEmpty(this.times)) {
			this.times = "1";
		}
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getExecuteClass() {
		return this.executeClass;
	}

	public void setExecuteClass(String executeClass) {
		this.executeClass = executeClass;
	}

	/**
	 * Non-static inner class, so every instance needs an enclosing ConnectionDef; getPoolSetting
	 * creates one bound to this connection.
	 */
	public class PoolSetting implements Serializable {
		private static final long serialVersionUID = 1L;
		final Map<String, String> properties = new HashMap<String, String>();

		public PoolSetting() {
		}

		public Map<String, String> getProperties() {
			return this.properties;
		}

		public String getProperty(String name) {
			return this.properties.get(name);
		}

		/**
		 * The first value wins: after addProperty("max","5") then addProperty("max","9"), "max"
		 * stays "5".
		 */
		public void addProperty(String name, String value) {
			if (!this.properties.containsKey(name)){
				this.properties.put(name, value);
			}
		}

		public boolean equals(Object obj) {
			boolean b = EqualsBuilder.reflectionEquals(this, obj);
			return b;
		}

		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}
	}

	public boolean getKeepalive() {
		return this.keepalive;
	}

	public void setKeepalive(boolean keepalive) {
		this.keepalive = keepalive;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getJoinedid() {
		return joinedid;
	}

	public void setJoinedid(String joinedid) {
		this.joinedid = joinedid;
	}

	public List<Object> getSubList() {
		return this.subList;
	}

	public void setSubList(List<Object> subList) {
		this.subList = subList;
	}

	public Map<String, IPropertyDef> getPropertyMap() {
		return this.propertyMap;
	}

	public Map<String, String> getEncryptPropMap() {
		return this.encryptPropMap;
	}
	
	public IPropertyDef getProperty(String key) {
		// Key must not be null. "password" bypasses encryptPropMap: it tries "password", then
		// falls back to "xpassword".
		if(key.equals("password"))
		{
			IPropertyDef property = this.propertyMap.get(key);
			if(property == null){
				String xp = "x"+key;
				return	this.propertyMap.get(xp);
			}else{
				return property;
			}
		}
		// For keys with an alias, the aliased entry is read. With encryptPropMap {"pwd" to
		// "xpwd"}, getProperty("pwd") returns propertyMap.get("xpwd") and never falls back to
		// "pwd".
		return (this.encryptPropMap.get(key) == null ? this.propertyMap
				.get(key) : this.propertyMap.get(this.encryptPropMap.get(key)));
	}

	public void addProperty(String key, IPropertyDef propertyDef) {
		this.propertyMap.put(key, propertyDef);
	}

	public void addEncryptProperty(String key, String xkey) {
		this.encryptPropMap.put(key, xkey);
	}

	public void addSub(Object obj) {
		if (obj != null)
			this.subList.add(obj);
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String description) {
		errorDescription = description;
	}

	/**
	 * Scalar settings are overwritten, but both maps are merged with putAll, so the other's
	 * entries replace matching keys and the rest are kept. Ref, type, encoding, times and subList
	 * are untouched.
	 */
	public void combine(IConnectionDef connectionDef) {
		setId(connectionDef.getId());
		setExecuteClass(connectionDef.getExecuteClass());
		setKeepalive(connectionDef.getKeepalive());
		setPooled(connectionDef.isPooled());
		setPoolSetting(connectionDef.getPoolSetting());
		this.propertyMap.putAll(connectionDef.getPropertyMap());
		this.encryptPropMap.putAll(connectionDef.getEncryptPropMap());
	}

	/**
	 * Covers all non-transient fields including the maps and subList, so lazy defaults from
	 * getEncoding or getTimes can change equality and hash.
	 */
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}

	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * A null ref gives "connection:null".
	 */
	public String getUnique() {
		return new StringBuilder().append("connection:").append(this.ref).toString();
	}

	@Override
	public void addProperty(IPropertyDef propertyDef) {
		// Keyed by the definition's own name, replacing any entry already stored under that name.
		propertyMap.put(propertyDef.getName(), propertyDef);
		
	}

	@Override
	public void addProperty(String key, String value) {
		propertyMap.put(key, new PropertyDef(key, value));
		
	}
}
