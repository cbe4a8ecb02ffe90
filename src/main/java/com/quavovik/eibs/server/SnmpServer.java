/*
 * Starts an SNMP engine configured from the service's url, time, oids, interfaceName and
 * transactionName properties. Any failure while reading them or running the engine has its stack
 * trace printed and is rethrown as an InterfaceException with code 05001.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.snmp.server.SnmpEngine;

import org.eclipse.jetty.server.Server;

public class SnmpServer extends AbsServer {

    private Server server;

    public SnmpServer(Context context, IServiceDef serviceDef,
                       ApacheEL elParser) {
        super(context, serviceDef, elParser);
    }

    public void run() {
        logger.info(context, "############starting SnmpService[id:"+serviceDef.getId()+"]."
                + "############");
        try {
            String adress=getRequiredPropertyValue("url");
            String timer=getRequiredPropertyValue("time");
            // time must parse as an int; a NumberFormatException here falls into the catch below
            // and surfaces as code 05001.
            int time=Integer.parseInt(timer);
            String oids=getRequiredPropertyValue("oids");
            String interfaceName=getRequiredPropertyValue("interfaceName");
            String transactionName=getRequiredPropertyValue("transactionName");
            SnmpEngine engine=new SnmpEngine(adress,time, oids, interfaceName, transactionName, BeaLogFactory.getBeaLog(context));
            // engine.run() is called directly on this thread, so the started message is logged
            // only after it returns.
            engine.run();
        } catch (Exception e) {
            e.printStackTrace();
            throw new InterfaceException("05001",e);
        }
        logger.info(context, "############SnmpService[id:"+serviceDef.getId()+"] is started."
                + "############");

    }

    /**
     * Calls the inherited interrupt() first; the Jetty server is stopped only when the field holds
     * one, and a failure in stop is printed rather than thrown.
     */
    public void close() {
        interrupt();
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
