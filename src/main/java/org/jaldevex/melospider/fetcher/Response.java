/*
 * Holds what one request returned: the page body as a string and the cookies that response set, as
 * name-to-value pairs.
 */
package org.jaldevex.melospider.fetcher;

import java.util.Map;

/**
 * 请求的响应：页面内容和本次响应的Cookie
 */
public class Response {
	private String body;
	private Map<String,String> cookies;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}
}
