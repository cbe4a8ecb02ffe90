/*
 * Restarts a given IMIX session and, when the start succeeds, sends two market data requests on it
 * again.
 */
package com.quavovik.eibs.imix;

import cmdsimix.client.core.ImixSession;

import imix.ConfigError;
import imix.field.SubscriptionRequestType;
import imix.imix10.MarketDataRequest;

import org.apache.log4j.Logger;

public class Reconnect {
	 private Logger  logger = null;
	 ImixSession imixSession= null;
     public  Reconnect(ImixSession imixSession,Logger logger){
         this.imixSession= imixSession;
    	 this.logger = logger;
     }
     
     public void reconnect(){
    	 boolean status = imixSession.isStarted();
         try {
        	 // The result of start decides whether the requests are sent; a false result sends
        	 // nothing and logs nothing.
        	 status = imixSession.start();
			if (status) {
				logger.info(" now send broadcast request after logon again...............................");
				MarketDataRequest broadcastRequest = new MarketDataRequest();
				// Subscription request type '3' is sent first and logged as the broadcast request;
				// '4' follows and is logged as the refresh request.
				broadcastRequest.set(new SubscriptionRequestType('3'));
				imixSession.send(broadcastRequest);

				logger.info("now send refresh request again...............................");
				MarketDataRequest refreshRequest = new MarketDataRequest();
				refreshRequest.set(new SubscriptionRequestType('4'));
				imixSession.send(refreshRequest);
			}
		} catch (ConfigError e) {
			// A ConfigError from start is logged and not rethrown, so reconnect returns normally
			// either way.
			logger.error("Config Error When to reconnection again",e);
		}
     }
}
