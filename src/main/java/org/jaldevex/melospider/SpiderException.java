/*
 * Checked exception for a failed crawl request; it keeps the requested url beside the message and
 * cause.
 */
package org.jaldevex.melospider;

/**
 * 爬取失败时抛出的异常，保存失败的url
 */
public class SpiderException extends Exception {
	private static final long serialVersionUID = 1L;
	private String url;

	public SpiderException(String url, String message, Throwable cause) {
		super(message, cause);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
