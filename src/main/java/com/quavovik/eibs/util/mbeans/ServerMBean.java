/*
 * Builds a fixed-width text table of configured services. It reads the service definitions named
 * "services" through the parser from ParserFactory, marks each one on if its id is a key in
 * Server.servers and off otherwise, and appends its description.
 */
package com.quavovik.eibs.util.mbeans;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.util.LogUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ServerMBean
{
	private static Logger logger = null;
	
	static
	{
		logger = LogUtil.getLogger("services");
	}
	
	final static ServerMBean serverMBean = new ServerMBean();
	
	/**
	 * 获取系统中所有service的描述和所对应的状态如：on或off；
	 */
	public String showAllServers()
	{
		ConfigParser parser = null;
		parser = ParserFactory.getInstance(logger);
		List<IServiceDef> serviceDefs = parser.getServiceDefs("services");
		String line = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%-30s%-10s%-40s","service","state","description")+ line);
		sb.append("--------------------------------------------------------------------------------" + line);
		for (IServiceDef serviceDef : serviceDefs)
		{
			String id = serviceDef.getId();
			sb.append(String.format("%-30s", id));
			// The state comes only from whether the id is a map key, so a definition whose id is
			// absent shows off.
			if(Server.servers.containsKey(id))
				sb.append(String.format("%-10s","on"));
			else
				sb.append(String.format("%-10s","off"));
			
			sb.append(serviceDef.getDescription() + line);
		}
		logger.debug("showAllServers is called");
		return sb.toString();
	}
	
}
