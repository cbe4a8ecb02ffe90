/*
 * Keeps two ordered filter lists and applies one of them in insertion order, passing each filter's
 * output to the next filter. With an empty list the input array is returned as is.
 */
package com.quavovik.eibs.server.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterChain {
	private List<Filter> requestFilter = new ArrayList<Filter>();
	private List<Filter> responseFilter = new ArrayList<Filter>();

	public void addRequestFilter(Filter f) {
		requestFilter.add(f);
	}

	public byte[] doRequestFilterChain(byte bytes[]) {
		Filter f;
		// The filtering happens in the update clause: after f is fetched, f.filter runs, so with
		// filters A then B the result is B(A(bytes)).
		for (Iterator<Filter> it = requestFilter.iterator(); it.hasNext(); bytes = f
				.filter(bytes))
			f = (Filter) it.next();

		return bytes;
	}

	public byte[] doResponseFilterChain(byte bytes[]) {
		Filter f;
		for (Iterator<Filter> it = responseFilter.iterator(); it.hasNext(); bytes = f
				.filter(bytes))
			f = (Filter) it.next();

		return bytes;
	}

	public void addResponseFilter(Filter f) {
		responseFilter.add(f);
	}
}
