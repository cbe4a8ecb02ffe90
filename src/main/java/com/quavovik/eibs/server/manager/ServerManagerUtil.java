/*
 * Starts one configured service by id, doing nothing if Server.servers already holds that id.
 * Before starting, it runs the hot-deploy check and registers a stop callback on state that closes
 * and unregisters the instance. It then reparses the service definitions, writes them to the
 * "services" file, starts each definition whose id matches and whose state is "on", and
 * initializes the bean factory memory. Any exception during start removes the id from the
 * registry.
 */
package com.quavovik.eibs.server.manager;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.sss.common.model.IState;

public class ServerManagerUtil
{
	private static Logger logger = LogUtil.getLogger("services");
	
	public static void service(final String serviceId , 
			final boolean stock ,  final IState state , Object[] args)
	{
		if(Server.servers.containsKey(serviceId))
		{
			logger.info("service id[" + serviceId + "] has been started");
			return;
		}
		logger.info("service id[" + serviceId + "] will be started");
		Server.dealBDHotDeploy();// 配置文件检测
		// If the id is absent, server is null and close throws; the catch still removes the entry,
		// so the registry is cleared either way.
		state.setStopCallback(new IState.IStopCallback()
		{
			@Override
			public void stop()
			{
				logger.info("callback stop");
				try
				{						
					IServerInstance server = Server.servers.get(serviceId);
					server.close();
					removeServer(serviceId);
				} catch (Exception e)
				{
					logger.error( "stop receiver error" + e.getMessage());
					removeServer(serviceId);
				}
			}
		});
		logger.info("before to satart service....");
		ConfigParser parser  =  ParserFactory.getInstance(logger);
		List<IServiceDef> serviceDefs = parser.getServiceDefs("services");
		Serializable2FileUtil.writeObject(serviceDefs , "services");
		try
		{
			for (IServiceDef sd : serviceDefs)
			{
				// The registry re-check skips later definitions with the same id once one has been
				// registered.
				if(serviceId.equals(sd.getId()) &&
						sd.getState().equals("on") && !Server.servers.containsKey(serviceId))
				{
					Server.startServer(sd, args);
				}
			}
			// Runs even when no definition matched the id.
			Server.initBeanFactoryMemory(parser, FactoryManager.getBeanFactory());
		} catch (Exception e)
		{
			e.printStackTrace();
			// Failures from initBeanFactoryMemory land here too and also drop the entry.
			removeServer(serviceId);
		}
	}
	
	/**
	 * Removes the registry entry only; the instance itself is not closed here.
	 */
	public static void removeServer(String serviceId)
	{
		IServerInstance serverInstance = Server.servers.get(serviceId);
		Server.servers.remove(serviceId);
		if(serverInstance != null)
		{
			serverInstance = null;
		}
	}
}
