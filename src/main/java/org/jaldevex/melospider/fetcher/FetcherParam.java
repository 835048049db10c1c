/*
 * Mutable record of one queued request: target URL, GET or POST, and form data, which Spider
 * passes as null for GET.
 */
package org.jaldevex.melospider.fetcher;

import java.util.Map;

public class FetcherParam {
	public String url;
	public Method method;
	public Map<String,String> data;
	public FetcherParam(String url, Method method, Map<String, String> data) {
		super();
		this.url = url;
		this.method = method;
		this.data = data;
	}
	@Override
	public String toString() {
		return "ThreadData [url=" + url + ", method=" + method + ", data="
				+ data + "]";
	}
	
}
