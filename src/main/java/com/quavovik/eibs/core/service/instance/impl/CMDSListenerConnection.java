/*
 * Connects to a market data feed through the IMIX client library for a working window that ends at
 * the endTime property. execute reads the connection properties and returns without connecting
 * when the current HHmm time is already past endTime. Otherwise it starts two timers: one fires at
 * today's endTime and calls stopSession, which ends the process, and the other runs
 * checkImixSessionStarted every minute to reconnect a session that is not started. execute then
 * initializes the application with a CMDSClientListener, creates and optionally starts the
 * session, sends two market data requests, and sleeps to hold the calling thread.
 */
package com.quavovik.eibs.core.service.instance.impl;

import cmdsimix.client.core.ImixApplication;
import cmdsimix.client.core.ImixSession;
import cmdsimix.client.core.ImixSessionExistingException;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.imix.CMDSClientListener;
import com.quavovik.eibs.imix.Reconnect;

import imix.ConfigError;
import imix.field.SubscriptionRequestType;
import imix.imix10.MarketDataRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CMDSListenerConnection extends AbsConnection
{
	private ImixSession	imixSession	= null;

	private String		username;

	private String		password;

	private String		market;

	/**
	 * True once the session reports started or start succeeds in execute; stopSession sets it back
	 * to false.
	 */
	private boolean		isLogon		= false;

	/**
	 * Builds the string yyyyMMdd for today, then the given time, then "00" for seconds, so time is
	 * expected as HHmm; for month 3, day 5 and time "1530" the string is yyyy0305153000, which
	 * parses to 15:30:00 today. A parse failure is logged and the method returns null.
	 */
	public Date createDate(String time)
	{
		Date result = null;
		Calendar ca = Calendar.getInstance();
		int yearYyyy = ca.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to get the calendar month.
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DATE);
		StringBuffer sb = new StringBuffer();
		sb.append(yearYyyy + "");
		// Month and day are zero-padded to two digits so the string lines up with the yyyyMMdd
		// pattern.
		if (month < 10)
		{
			sb.append("0" + month);
		}
		else
		{
			sb.append(month);
		}
		if (day < 10)
		{
			sb.append("0" + day);
		}
		else
		{
			sb.append(day);
		}
		sb.append(time + "" + "00");
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		try
		{
			result = df.parse(sb.toString());
		}
		catch (Exception e)
		{
			logger.error(context, "the time of session close error", e);
		}
		return result;
	}

	/**
	 * Stops the session and the IMIX application, then always terminates the JVM. The exit code is
	 * 1 if either stop call threw and 0 otherwise, including when no session was ever created.
	 */
	public void stopSession()
	{
		int exitCode = 0;
		if (imixSession != null)
		{
			logger.info(context, "now to stop on ImixSession................................");
			try
			{
				imixSession.stop();
				ImixApplication.stop();
			}
			catch (Exception e)
			{
				exitCode = 1;
			}
			isLogon = false;
		}
		logger.info(context, "[" + new Date() + "]" + "Current Process is Exited.");
		// Exiting the JVM also ends the thread sleeping in execute and both timers.
		System.exit(exitCode);
	}

	/**
	 * Called by the one-minute timer. It does nothing when no session exists yet or the session is
	 * already started; otherwise it hands the session to Reconnect. The info message is logged on
	 * every tick whatever the outcome.
	 */
	public void checkImixSessionStarted()
	{
		logger.info(context, "imixSession is not Started,try to connect again");
		if (imixSession == null || imixSession.isStarted())
		{
			return;
		}
		new Reconnect(imixSession, BeaLogFactory.getBeaLog(context)).reconnect();
	}

	/**
	 * Uses the username, password and market fields, so execute must set them first. Both library
	 * exceptions are wrapped as InterfaceException code 03201.
	 */
	public void createImixSession()
	{
		try
		{
			imixSession = new ImixSession(username, password, market);
		}
		catch (ConfigError e)
		{
			logger.error(context, "config error:", e);
			throw new InterfaceException("03201", "ConfigError.", e);
		}
		catch (ImixSessionExistingException e)
		{
			logger.error(context, "ImixSessionExistingException error:", e);
			throw new InterfaceException("03201", "ImixSessionExistingException error", e);
		}
	}

	@Override
	public void execute(Context context)
	{
		context.setCurrentInstance(this);
		String path = getPropertyValue("path");
		String market = getPropertyValue("market");
		this.market = market;
		String userName = getPropertyValue("UserName");
		this.username = userName;
		String password = getPropertyValue("password");
		this.password = password;
		String startTime = getPropertyValue("startTime");
		String endTime = getPropertyValue("endTime");
		String interfaceName = getPropertyValue("interfaceName");
		String transactionName = getPropertyValue("transactionName");

		SimpleDateFormat timeformate = new SimpleDateFormat("HHmm");
		String curTime = timeformate.format(new Date());
		// Comparing HHmm strings works because both have four fixed digits; with curTime "1805"
		// and endTime "1800" the result is positive and no connection is made.
		int stopFlag = curTime.compareTo(endTime);
		if (stopFlag > 0)
		{
			logger.info(context, "非实时汇率工作时间，大于停止时间" + endTime);
			return;
		}
		// Fires once at today's endTime as built by createDate.
		Timer stopTimer = new Timer();
		stopTimer.schedule(new TimerTask()
		{
			public void run()
			{
				stopSession();
			}
		}, createDate(endTime));

		// First check after 60 s, then every 60 s, until the process exits.
		Timer checkTimer = new Timer();
		checkTimer.schedule(new TimerTask()
		{
			public void run()
			{
				checkImixSessionStarted();
			}
		}, 60 * 1000, 60 * 1000);

		try
		{
			CMDSClientListener listener = new CMDSClientListener(Thread.currentThread(), context, BeaLogFactory
					.getBeaLog(context), interfaceName, transactionName);
			ImixApplication.initialize(listener, path);
			createImixSession();
			// The session may already report started. It is started explicitly only when the "mac"
			// property is "true", case ignored, which is the only input for which Boolean.valueOf
			// returns true.
			isLogon = imixSession.isStarted();
			if (!isLogon && Boolean.valueOf(getPropertyValue("mac")))
			{
				isLogon = imixSession.start();
			}
			logger.info(context, "imixSession= " + imixSession.isStarted());
			// The broadcast request is sent before the refresh request, and neither is sent when
			// the session did not log on.
			if (isLogon)
			{
				logger.info(context, "now send broadcast request after logon...............................");
				MarketDataRequest broadcastRequest = new MarketDataRequest();
				broadcastRequest.set(new SubscriptionRequestType('3'));
				imixSession.send(broadcastRequest);

				logger.info(context, "now send refresh request ...............................");

				MarketDataRequest refreshRequest = new MarketDataRequest();
				SubscriptionRequestType SubscriptionRequestType2 = new SubscriptionRequestType('4');
				refreshRequest.set(SubscriptionRequestType2);

				imixSession.send(refreshRequest);
			}
			// The sleep lasts endTime minus startTime, counted from now rather than from
			// startTime; with "0900" and "1700" it is 28,800,000 ms, and the stop timer's exit
			// ends it at 17:00 if that comes first. A negative span makes Thread.sleep throw
			// IllegalArgumentException, which is wrapped below.
			long sleepTime = createDate(endTime).getTime() - createDate(startTime).getTime();
			Thread.sleep(sleepTime);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An InterfaceException from createImixSession is rethrown unchanged so its message
			// survives; anything else is wrapped with code 03201.
			if (e instanceof InterfaceException)
			{
				throw (InterfaceException) e;
			}
			throw new InterfaceException("03201", "CMDS connection error.", e);
		}
	}

}
