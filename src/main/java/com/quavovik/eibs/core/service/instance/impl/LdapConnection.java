/*
 * Binds to an LDAP server, runs one search and stores the matches in the context as a list of
 * attribute-name-to-value maps, then closes the connection. execute reads the properties into the
 * search fields, connect opens ldapContext, getGroups searches with those fields, and close
 * releases the context, so getGroups needs connect and the fields set first. Scope defaults to one
 * level, and the filter to matching every object class.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapConnection extends AbsConnection {
	
	private LdapContext ldapContext;
	/**
	 * null asks the server for every attribute, an empty array for none, and otherwise only the
	 * listed names.
	 */
	private String[] attrs;
	private String searchDN;
	private String searchfilter="(objectClass=*)";
	/**
	 * Uses SearchControls' numbering: 0 for the base object, 1 for one level, 2 for the subtree.
	 */
	private int searchScope= SearchControls.ONELEVEL_SCOPE;
	
	@Override
	public void execute(Context context) {
		logger.info(context, "############LdapConnection is Running.############");
		context.setCurrentInstance(this);
		String url = getPropertyValue("url");
		logger.info(context, new StringBuilder("ldap url=").append(url).toString());
		String dn = getPropertyValue("dn");
		String password = getPropertyValue("password", true);

		// The search base may contain an expression, evaluated against the current context before
		// the search.
		searchDN = (String)elParser.getExPression(context,getPropertyValue("searchdn"), null);
		String return_attrs = getPropertyValue("return_attrs", true);
		String search_filter = getPropertyValue("searchfilter", true);
		String search_scope = getPropertyValue("searchscope", true);
		String connection_time = getPropertyValue("connected_timeout", true);

		
		// Scope and filter are overwritten only when their properties are set, so a value from an
		// earlier run on the same instance stays in place; attrs, by contrast, is reset on every
		// run.
		if (!StringUtil.isEmpty(search_scope)){
			searchScope=Integer.parseInt(search_scope);
		}
		
		if (!StringUtil.isEmpty(search_filter)){
			searchfilter = search_filter;
		}
		
		// Example: "cn,mail" requests two attributes, "null" requests none, and empty or "all"
		// leaves attrs null so every attribute comes back.
		if (!StringUtil.isEmpty(return_attrs) && !return_attrs.equals("all")){
			if (return_attrs.equals("null"))  {
				attrs = new String[0];
			} else {
				attrs = return_attrs.split(",");
			}
		} else {
			attrs = null;
		}
		
		connect(url,dn,password,connection_time);
		List<Map<String,String>> results = getGroups();
		logger.debug(context, new StringBuilder("ldap result size:").append(results.size()).toString());
		context.setObject(results);
		close();
		logger.info(context, "############LdapConnection has finished running.############");
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Map<String,String>> getGroups() {
		// 创建搜索控制器  
		SearchControls searchControls = new SearchControls(searchScope, 0,0,attrs, false,false);  
		// The two zero limits in the controls mean no count limit and no time limit; objects are
		// not returned and links are not dereferenced.
		NamingEnumeration<SearchResult> answer;
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		try {
			 
			answer = ldapContext.search(searchDN, searchfilter, searchControls);
			while (answer.hasMore()) {
				SearchResult result = answer.next();
				Attributes attributes = result.getAttributes();
				NamingEnumeration<Attribute> attrs = (NamingEnumeration<Attribute>)attributes.getAll();
				Map<String,String> attrMap = new HashMap<String,String>();
				while(attrs.hasMore()){
					Attribute attr = attrs.next();
					Object obj = attr.get();
					// Binary values are decoded with the platform default charset; attr.get
					// returns one value, so only one value of a multi-valued attribute reaches the
					// map.
					if (obj instanceof byte[]){
						attrMap.put(attr.getID(), new String((byte[])obj));
						continue;
					}
					attrMap.put(attr.getID(), (String)attr.get());
				}
				results.add(attrMap);
			}
			
		} catch (NamingException e) {
			throw new InterfaceException("01602",e);
		}
		return results;
	}
	
	public void connect(String url,String dn,String password,String connection_time) {

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		// The timeout text is passed unchanged to the JDK LDAP provider, which reads it as
		// milliseconds.
		if (!StringUtil.isEmpty(connection_time)){
			env.put("com.sun.jndi.ldap.connect.timeout",connection_time);
		}
		// An empty password switches to anonymous authentication, though the dn is still set as
		// the principal.
		if (StringUtil.isEmpty(password)){
			env.put("java.naming.security.authentication", "none");
		} else {
			env.put("java.naming.security.authentication","simple"); //simple证书验证，还有加密验证
			env.put("java.naming.security.credentials", password);//login password
		}
		env.put("java.naming.provider.url", url);
		env.put("java.naming.security.principal", dn);

		try {
			ldapContext = new InitialLdapContext(env, null);

		} catch (NamingException e) {
			throw new InterfaceException("01601",e);
		}
		logger.debug(context, "connect ldap success.");
	}
	
	private void close() {
		try {
			ldapContext.close();
		} catch (NamingException e) {
			throw new InterfaceException("01603",e);
		} 
	}
	
}
