package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * 
 * <p>Description: 由于redis 的API非常多 并且随着redis版本的更新一直变更，所以把常用的罗列在此
 * 如果要使用其他api 录入XML格式为 ${context.jedis.others(参数一，参数二。。。。)}</p>
 *
 */
public class RedisFilter extends AbsFilter {
	
	/**
	 * Empty means every helper skips auth.
	 */
	private String password = "";
	
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		propertySaveToContext();
		// Read after the common properties are stored, so a password given as an expression is
		// already evaluated.
		password = (String) context.getVariable("redispassword");
		super.execute(context);
	}
	
	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		// Etag and type are expressions evaluated per call. Types other than String, Hash and
		// HashMap return null.
		String key = (String)elParser.getExPression(context, fieldDef.getEtag(), null);
		String type = (String)elParser.getExPression(context, fieldDef.getType(), null);
		Jedis jedis = null;
		Object obj = context.getObject();
		if(obj instanceof Jedis){
			jedis = (Jedis) obj;
		}else{
			jedis = context.getResource().getJedisProxy().getJedis();
		}
		
		if("String".equals(type)){
			String rs = this.StringGet(key);
			return rs;
		}
		if("Hash".equals(type)){
			String rs = this.HashGet(key);
			return rs;
		}
		if("HashMap".equals(type)){
			Object ob = this.HashMapGet(key);
			return ob;
		}
		return null;
	}

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String key = (String)elParser.getExPression(context, fieldDef.getEtag(), null);
		String type = (String)elParser.getExPression(context, fieldDef.getType(), null);
		String encoding = filterDef.getEncoding();
		// Non-map values go through toString and a round trip in the filter encoding, so
		// characters the encoding cannot map come back replaced. An unsupported encoding raises
		// 00403.
		if(!(fieldValue instanceof Map)){
			try {
				fieldValue = new String(fieldValue.toString().getBytes(encoding), encoding);
			} catch (UnsupportedEncodingException e) {
				throw new InterfaceException("00403", "unsupported encoding : " + encoding, e);
			}
		}
		if("String".equals(type)){
			this.StringSet(key,  fieldValue.toString());
		}else if("Hash".equals(type)){
			this.HashSet(key,  fieldValue.toString());
		}else if("HashMap".equals(type)){
			// The HashMap type requires the value to be a HashMap; anything else fails the cast.
			this.HashMapSet(key, (HashMap) fieldValue);
		}
	}
	
	/**
	 * 写到HASH所对应的KEY里面
	 * @param key ：hash 表名+","+字段名  
	 * @param value
	 */
	public void HashSet(String key,String value ){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		// Every helper authenticates before each command when a password is set.
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		String[] hskey = key.split(",");
		if(hskey.length !=2){
			throw new InterfaceException("03001","hash key field error");
		}
		jedis.hset(hskey[0], hskey[1], value);
	};
	
	/**
	 * 从hash对应的key里面读出值
	 * @param key ：hash 表名+","+字段名  
	 * @return
	 */
	public String HashGet(String key){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		String[] hskey = key.split(",");
		if(hskey.length !=2){
			throw new InterfaceException("03001","hash key field error");
		}
		logger.info(context, hskey[0]+"-----"+hskey[1]);
		return jedis.hget(hskey[0], hskey[1]);
	};
	
	/**
	 * 写入String类型的key
	 * @param key
	 * @param value
	 */
	public void StringSet(String key,String value ){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		jedis.set(key, value);
	};
	
	/**
	 * 从String取出key的值
	 * @param key
	 * @return
	 */
	public String StringGet(String key){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.get(key);
	};
	
	/**
	 * 存入
	 * @param key
	 * @param map
	 */
	public void HashMapSet(String key,HashMap<String,String> map){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		jedis.hmset(key, map);
	}
	
	/**
	 * 取出jedis对应的key值并返回hashmap
	 * @param key
	 * @return
	 */
	public Object HashMapGet(String key){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		logger.debug(context, "RedisFilter password:******");
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.hgetAll(key);
	}
	
	/**
	 * 取出匹配的所有key
	 * @return
	 */
	public  Object[] getAllkey(String patten){	
		 // KEYS walks the whole keyspace on the server.
		 Jedis jedis = context.getResource().getJedisProxy().getJedis();
		 if(!StringUtil.isEmpty(password)){
				jedis.auth(password);
		 }
		 Set s = jedis.keys(patten);
		 Object[] a =s.toArray(); 
		 return a;
	}
	
	/**
	 * Returns all the keys matching the glob-style pattern as space separated strings. For example if you have in the database the keys "foo" and "foobar" the command "KEYS foo*" will return "foo foobar".
	 * Note that while the time complexity for this operation is O(n) the constant times are pretty low. For example Redis running on an entry level laptop can scan a 1 million keys database in 40 milliseconds. Still it's better to consider this one of the slow commands that may ruin the DB performance if not used with care.
	 * In other words this command is intended only for debugging and special operations like creating a script to change the DB schema. Don't use it in your normal code. Use Redis Sets in order to group together a subset of objects.
	 * Glob style patterns examples:
	 * h?llo will match hello hallo hhllo
	 * h*llo will match hllo heeeello
	 * h[ae]llo will match hello and hallo, but not hillo
	 * @param pattern
	 * @return
	 */
	public List<String> keys(String pattern) {
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return new ArrayList<String>(jedis.keys(pattern));
	}
	
	/**
	 * EXPIREAT works exactly like EXPIRE but instead to get the number of seconds representing the Time To Live of the key as a second argument (that is a relative way of specifying the TTL), it takes an absolute one in the form of a UNIX timestamp (Number of seconds elapsed since 1 Jan 1970).
	 * EXPIREAT was introduced in order to implement the Append Only File persistence mode so that EXPIRE commands are automatically translated into EXPIREAT commands for the append only file. Of course EXPIREAT can also used by programmers that need a way to simply specify that a given key should expire at a given time in the future.
	 * Return value
	 * Integer reply, specifically:
	 * 1 if the timeout was set.
	 * 0 if key does not exist or the timeout could not be set (see: EXPIRE).
	 * @param key
	 * @param unixTime
	 * @return
	 */
	public Long expireAt(String key, long unixTime) {
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.expireAt(key, unixTime);
	}
	
	/**
	 * Insert all the specified values at the head of the list stored at key. If key does not exist, it is created as empty list before performing the push operations. When key holds a value that is not a list, an error is returned.
	 * It is possible to push multiple elements using a single command call just specifying multiple arguments at the end of the command. Elements are inserted one after the other to the head of the list, from the leftmost element to the rightmost element. So for instance the command LPUSH mylist a b c will result into a list containing c as first element, b as second element and a as third element.
	 * @param key
	 * @param string
	 * @return Integer reply: the length of the list after the push operations.
	 */
	public Long lpush(String key, String... string) {
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.lpush(key, string);
	}
	
	/**
	 * Returns the element at index index in the list stored at key. The index is zero-based, so 0 means the first element, 1 the second element and so on. Negative indices can be used to designate elements starting at the tail of the list. Here, -1 means the last element, -2 means the penultimate and so forth.
	 * When the value at key is not a list, an error is returned.
	 * @param key
	 * @param index
	 * @return Bulk reply: the requested element, or nil when index is out of range.
	 */
	public String lindex(String key, long index) {
		Jedis jedis = (Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.lindex(key, index);
	}
	
	/**
	 * Sets the list element at index to value. For more information on the index argument, see LINDEX.
	 * An error is returned for out of range indexes.
	 * @param key
	 * @param index
	 * @param value
	 * @return Status code reply
	 */
	public String lset(String key, long index,String value) {
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.lset(key,index, value);
	}
	
	/**
	 * Insert all the specified values at the tail of the list stored at key. If key does not exist, it is created as empty list before performing the push operation. When key holds a value that is not a list, an error is returned.
	 * It is possible to push multiple elements using a single command call just specifying multiple arguments at the end of the command. Elements are inserted one after the other to the tail of the list, from the leftmost element to the rightmost element. So for instance the command RPUSH mylist a b c will result into a list containing a as first element, b as second element and c as third element.
	 * @param key
	 * @param string
	 * @return
	 */
	public Long rpush(String key, String... string) {
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.rpush(key, string);
	}
	/**
	  * 批量获取hash缓存
	 * @param key
	 * @param fields
	 * @return
	 */
	public List<String> hmget(String key,String... fields){
		Jedis jedis = (Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.hmget(key, fields);
		
	}
	
	/**
	 * 获取Hash类型的全部值
	 * @param key:hash对应的key值
	 * @return
	 */
	public List<Object> getAllObject(String key){
		// Each hash value is Java-deserialized. A value that fails to read adds null, and the
		// order follows the returned map.
		List list = new ArrayList<Object>();
		Jedis jedis = (Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		Map<byte[],byte[]> map = jedis.hgetAll(key.getBytes());
		for(byte[] keys : map.keySet()){			
			Object obj = this.unserialize(map.get(keys));
			list.add(obj);
		}
		return list;
	}
	
	public Long hdel(String key,String... fields){
		Jedis jedis = (Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.hdel(key, fields);	
	}
	
	public Long del(String... keys){
		Jedis jedis = (Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.del(keys);
	}
	
	public Object getObject(String key,String field){
		Jedis jedis =(Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		// Key and field are encoded with the platform default charset, so they must match how
		// setObject wrote them.
		return this.unserialize(jedis.hget(key.getBytes(), field.getBytes()));	
	}
	
	public Long setObject(String key,String field,Serializable value){
		// The value is written to the log in full.
		logger.info(context, key+"==="+field+"==="+value);
		Jedis jedis =(Jedis) context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		return jedis.hset(key.getBytes(), field.getBytes(), this.serialize(value));
	}
	
	/**
	 * Returns null on any IOException, including a value that is not Serializable, so setObject
	 * would store null.
	 */
	public byte[] serialize(Object object) {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			// 序列化
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			byte[] bytes = baos.toByteArray();
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null input, an unreadable stream or an unknown class all return null, which looks the same
	 * as a missing field.
	 */
	public Object unserialize(byte[] bytes) {
		if(bytes == null){
			return null;
		}
		ByteArrayInputStream bais = null;
		try {
			// 反序列化
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param channelname 广播频道名称
	 * @param msg 广播信息
	 */
	public void publisher(String channelname, String msg){
		Jedis jedis = context.getResource().getJedisProxy().getJedis();
		if(!StringUtil.isEmpty(password)){
			jedis.auth(password);
		}
		// With an empty channel name nothing is published, but auth has still been sent.
		if(!StringUtil.isEmpty(channelname)){
			jedis.publish(channelname, msg);
		}
		
		
	}

	@Override
	protected void propertySaveToContext() {
		// Common properties are evaluated once per instance. parametersSaved stops later calls
		// from evaluating them again.
		if(!parametersSaved){
			Map<String, String> propMap = filterDef.getCommonsPropertyMap();
			Iterator<String> iterator = propMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = propMap.get(key);
				context.getTransitionMap().put(key, (Object) elParser.getExPression(context, value, null));
			}
			parametersSaved = true;
		}
	}
}
