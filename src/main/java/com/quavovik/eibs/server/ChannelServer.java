/*
 * Runs a channel relay service: it listens on the "port" property and forwards to destIP and
 * destPort. It uses AsyncChannelServer, or AsyncFixedChannelServer when a fixed length and at
 * least one complete request or response interface and transaction pair are configured. A daemon
 * listener thread logs the connection pool size at each interval. server.startup blocks run until
 * the server ends. A SocketException with the message "socket closed" is treated as a normal
 * shutdown, and any other IOException becomes InterfaceException 02301. close relies on run having
 * created both the listener and the server.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.server.channel.server.impl.AsyncChannelServer;
import com.quavovik.eibs.server.channel.server.impl.AsyncFixedChannelServer;
import com.quavovik.eibs.server.connection.Detect;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;

public class ChannelServer extends AbsServer {
    private AsyncChannelServer server;

    private ChannelListner listener;

    public ChannelServer(Context context, IServiceDef serviceDef, ApacheEL elParser) {
        super(context,serviceDef, elParser);
    }

    @Override
    public void run() {
        logger.info(context, "############ChannelServer starting .############");

        // 获取配置信息。
        int port = Integer.valueOf(getRequiredPropertyValue("port"));
        int destPort = Integer.valueOf(getRequiredPropertyValue("destPort"));
        String destIP = getRequiredPropertyValue("destIP");

        //报文，若需要特殊处理。通过拦截器。
        String requestInterfaceName= getPropertyValue("request_interfaceName");
        String requestTransactionId = getPropertyValue("request_transactionName");

        String responseInterfaceName= getPropertyValue("response_interfaceName");
        String responseTransactionId = getPropertyValue("response_transactionName");

        //定长 长度。
        String length = getPropertyValue("length");

        //根据服务配置信息，创建一个服务。
        if(
        		(StringUtil.isEmpty(length)) ||
        				(
        						(StringUtil.isEmpty(requestInterfaceName) || StringUtil.isEmpty(requestTransactionId)) &&
        						(StringUtil.isEmpty(responseInterfaceName) || StringUtil.isEmpty(responseTransactionId))
        				)
        		){
            // Example: with length empty, this plain server is chosen; with length "100" and only
            // the request pair set, the fixed server is chosen; with length "100" and neither pair
            // complete, this one is chosen again.
            server = new AsyncChannelServer(port, destPort, destIP);
        }else{
            server = new AsyncFixedChannelServer(port, destPort, destIP,
            		Integer.valueOf(length),
            		requestInterfaceName,
            		requestTransactionId,
            		responseInterfaceName,
            		responseTransactionId);
        }

        //添加监听写法。
        listener = new ChannelListner();
        Thread t = new Thread(listener);
        t.setName("Asynchronous Channel '" + serviceDef.getId() + "' Server Listener");
        // A daemon thread, so the listener does not keep the JVM alive after the server ends.
        t.setDaemon(true);
        t.start();

        try {
            server.startup();
        }catch(IOException e){
            // Only this exact message is treated as shutdown; other socket errors are rethrown.
            if(e instanceof SocketException && (e.getMessage().equals("socket closed"))){
                //服务关闭。
            }else{
                //这把错误抛给上层处理。
                throw new InterfaceException("02301",e);
            }
        }
        
        logger.info(context,"############ChannelServer is finished.############");
    }

    public void close(){
        //关闭监听。
        listener.interrupted();
        server.close();
    }

    /*
    检测连接。
    */
    private class ChannelListner extends Detect {
        /**
         * In milliseconds; the no-argument constructor used in run keeps this 60-second default.
         */
        private long interval = 60000;

        private ChannelListner(){}

        private ChannelListner(long interval){
            this.interval = interval;
        }

        protected void exception(){
            interrupted();
        }

        /**
         * Logs the pool size, then sleeps for one interval; an interrupt during the sleep is only
         * logged.
         */
        protected void handle() throws IOException {
            int size = server.getPool().size();
            logger.info(context,"Connections size in [" + serviceDef.getId() + "] channel : " + size);
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                logger.error(context, e);
            }
        }

        protected void close(){
            logger.info(context,"ChannelListner of [" + serviceDef.getId() + "] channel is closed.");
        }
    }
}
