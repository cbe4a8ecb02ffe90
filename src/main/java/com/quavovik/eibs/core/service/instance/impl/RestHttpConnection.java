/*
 * Sends one HTTP request with preemptive basic authentication to the configured url and puts the
 * response text into the context. It reads the username, lpassword, url and mode properties first.
 * For post and put, the request body comes from the context object, and the decoded response text
 * then replaces that object. Any failure along the way, including a URL that does not parse, is
 * rethrown as InterfaceException 01401.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class RestHttpConnection extends AbsConnection {

	@SuppressWarnings("deprecation")
	@Override
	public void execute(Context context) {
		logger.info(context, "############RestHttpConnection is Running.############");

		context.setCurrentInstance(this);

		String username = getPropertyValue("username");
		String password = getPropertyValue("lpassword");
		String url = getPropertyValue("url");
		String mode = getPropertyValue("mode");

		DefaultHttpClient client = new DefaultHttpClient();
		StringEntity entity = null;
		try {
			URI uri = new URI(url);
			// Credentials are scoped to the URL's host and port. A URL without an explicit port
			// gives -1, which AuthScope treats as any port.
			client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), new UsernamePasswordCredentials(username, password));
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			AuthCache authCache = new BasicAuthCache();

			// preemptive basic authentication
			BasicScheme basicAuth = new BasicScheme();
			// Caching a BasicScheme for the host makes the client send the Authorization header on
			// the first request instead of waiting for a 401 challenge. The cache only takes
			// effect through localcontext, which each execute call below receives.
			authCache.put(targetHost, basicAuth);
			BasicHttpContext localcontext = new BasicHttpContext();
			localcontext.setAttribute("http.auth.auth-cache", authCache);

			HttpResponse response = null;

			if ("post".equals(mode)) {
				HttpPost post = new HttpPost(url);
				// The body is cast to String, so a context object of any other type fails here and
				// is reported as 01401.
				String sendData = (String) context.getObject();
				entity = new StringEntity(sendData, connectionDef.getEncoding());
				post.setEntity(entity);
				response = client.execute(targetHost, post, localcontext);
			} else if ("put".equals(mode)) {
				HttpPut put = new HttpPut(url);
				String sendData = (String) context.getObject();
				entity = new StringEntity(sendData, connectionDef.getEncoding());
				put.setEntity(entity);
				response = client.execute(targetHost, put, localcontext);
			} else if ("get".equals(mode)) {
				HttpGet get = new HttpGet(url);
				response = client.execute(targetHost, get, localcontext);
			}

			// If mode is none of post, put or get, response stays null and this line throws, which
			// also ends as 01401. The body is decoded with the connection encoding.
			String returnData = IOUtils.toString(response.getEntity().getContent(), connectionDef.getEncoding());
			context.setObject(returnData);
		} catch (Exception e) {
			throw new InterfaceException("01401", "HTTP error.", e);
		}
		logger.info(context, "############RestHttpConnection has finished running.############");
	}
}
