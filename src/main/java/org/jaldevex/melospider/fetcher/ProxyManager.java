/*
 * Supplies a proxy IP chosen per URL, plus the proxy port and credentials.
 */
package org.jaldevex.melospider.fetcher;

public interface ProxyManager {
	public String getProxyIp(String url);
	public String getHost();
	public int getPort();
	public String getUserName();
	public String getPassword();
}
