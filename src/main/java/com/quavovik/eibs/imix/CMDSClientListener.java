/*
 * Receives IMIX market data for one interface and transaction and hands each full-refresh snapshot
 * to a CallableClient on an executor. The session library calls fromApp, which passes the message
 * to messageCrack; snapshots arrive at onMessage. onLogon, onLogout and onError set a flag, and
 * onMessage drops messages while it is false. onMessage walks the message's fields and repeating
 * groups with getFieldMap. That walk collects one map per market data entry and stores security,
 * leg, MD type and market indicator values in instance fields as it goes. The list,
 * marketIndicator and securityID become the task's arguments.
 */
package com.quavovik.eibs.imix;

import cmdsimix.client.core.IMIXMessageCracker;
import cmdsimix.client.core.ImixSession;
import cmdsimix.client.core.Listener;

import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.threadpool.ThreadPoolFactory;
import com.quavovik.eibs.main.client.CallableClient;

import imix.ConfigError;
import imix.DataDictionary;
import imix.Field;
import imix.FieldMap;
import imix.FieldNotFound;
import imix.FieldType;
import imix.Group;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;
import imix.imix10.MarketDataSnapshotFullRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CMDSClientListener extends IMIXMessageCracker implements Listener {
	/**
	 * securityID, legSecurityID, mdType and marketIndicator are overwritten by getFieldMap and
	 * never cleared. A snapshot that lacks one of them keeps the value from an earlier message.
	 */
	String securityID = null;

	String mdType = null;

	String marketIndicator = null;

	String legSecurityID = null;

	/**
	 * Cleared by onLogout and by an error type that ends the process, and set again by onLogon.
	 */
	private boolean flag = true;// 停止标记

	@SuppressWarnings("unused")
	private Thread thread;// 当前线程实例

	/**
	 * Holds the session passed to the most recent onLogon.
	 */
	ImixSession imixSessions = null;

	private Logger logger = null;

	private String interfaceName;

	private String transactionName;

	static Map<String, String> curkey_map = null;

	public CMDSClientListener(Thread thread, Context context, Logger logger,
			String interfaceName, String transactionName) {
		this.thread = thread;
		this.logger = logger;
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
	}

	@Override
	public void fromApp(Message message, ImixSession imixSession)
			throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		messageCrack(message);
	}

	@Override
	public void onLogon(ImixSession imixSession) {
		flag = true;
		logger.info("imixSession started state=" + imixSession.isStarted()
				+ " after logon");
		imixSessions = imixSession;
	}

	@Override
	public void onLogout(ImixSession imixSession) {
		flag = false;
		logger.info("imixSession started state=" + imixSession.isStarted()
				+ " after logout");
	}

	@Override
	public void toApp(Message message, ImixSession imixSession) {
	}

	public void onError(ImixSession is, int errorType) {
		// Error types 11, 1 and 10 are only logged. Any other type clears flag and ends the JVM
		// with status 1.
		logger.info("IMIX Error Type : " + errorType);
		// 除错误类型 11、1、10 外，停止接收并退出进程
		if (errorType != 11 && errorType != 1 && errorType != 10) {
			flag = false;
			System.exit(1);
		}
	}

	@Override
	public void onMessage(
			MarketDataSnapshotFullRefresh fullRefresh)
			throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
		if (!flag) {
			return;
		}

		DataDictionary dd = null;
		try {
			// The dictionary is loaded from IMIX10.xml for every message. It supplies field names
			// and tells group counter fields apart from plain fields.
			dd = new DataDictionary("IMIX10.xml");
		} catch (ConfigError e) {
			e.printStackTrace();
		}

		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		// 35 = MsgType
		String msgType = fullRefresh.getHeader().getString(35);
		// The top-level call passes a null key, so no top-level field is collected; only fields
		// inside groups match the keys checked in getFieldMap.
		getFieldMap(resultList, null, dd, msgType, fullRefresh);
		// Built after the walk, so marketIndicator and securityID hold the last values set during
		// this message, or earlier ones if it set none.
		CallableClient callClient = new CallableClient(interfaceName, transactionName,
				new Object[] { resultList, marketIndicator, securityID });
		String execName = "cmds_" + interfaceName + "_" + transactionName;
		// The task is submitted without waiting, so onMessage returns at once. The executor name
		// joins the interface and transaction names; for example, A and B give cmds_A_B.
		ThreadPoolFactory.getFixedExecutor(20, execName).submit(callClient);
	}

	public void getFieldMap(List<Map<String, String>> resultList, String key,
			DataDictionary dd, String msgType, FieldMap fieldMap)
			throws FieldNotFound {
		// key is the dictionary name of the counter field that introduced this field map, or null
		// at the top level.
		Map<String, String> resultMap = new HashMap<String, String>();
		int i;

		Iterator<?> iterator = fieldMap.iterator();
		while (iterator.hasNext()) {
			Field<?> field = (Field<?>) iterator.next();
			// Counter fields are skipped here because their groups are walked below through
			// groupKeyIterator.
			if (!isGroupCountField(dd, field)) {
				String value = fieldMap.getString(field.getTag());
				String fieldName = dd.getFieldName(field.getTag());
				if ("NoRelatedSym".equals(key) && "SecurityID".equals(fieldName)) {
					securityID = value;
				}
				if ("NoLegs".equals(key) && "LegSecurityID".equals(fieldName)) {
					legSecurityID = value;
				}
				if ("NoMDTypes".equals(key) && "MDType".equals(fieldName)) {
					mdType = value;
				}
				if ("NoMDTypes".equals(key)
						&& "MarketIndicator".equals(fieldName)) {
					marketIndicator = value;
				}
				// Only fields inside a NoMDEntries group are collected, each under its dictionary
				// field name.
				if ("NoMDEntries".equals(key)) {
					resultMap.put(fieldName, value);
				}
			}
		}

		// Adds one map per NoMDEntries instance. A snapshot whose NoMDEntries count is 3 adds
		// three maps, in group order.
		if ("NoMDEntries".equals(key)) {
			resultList.add(resultMap);
		}

		// 递归处理各重复组
		Iterator<?> groups = fieldMap.groupKeyIterator();
		while (groups.hasNext()) {
			int groupCountTag = ((Integer) groups.next()).intValue();
			String subkey = dd.getFieldName(groupCountTag);
			// One Group object is reused, and getGroup fills it with instance i before each
			// recursive call.
			Group group = new Group(groupCountTag, 0);
			i = 1;
			// Group instances are numbered from 1, and the loop stops at the first missing index.
			while (fieldMap.hasGroup(i, groupCountTag)) {
				fieldMap.getGroup(i, group);
				// subkey passes the counter field's name down, which is how nested fields learn
				// which group they sit in.
				getFieldMap(resultList, subkey, dd, msgType, group);
				i++;
			}
		}
	}

	private boolean isGroupCountField(DataDictionary dd, Field<?> field) {
		if (dd.getFieldTypeEnum(field.getTag()) == FieldType.NumInGroup) {
			return true;
		} else {
			return false;
		}
	}
}
