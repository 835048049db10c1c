/*
 * Contract for an HTTP fetcher: synchronous GET and form POST returning a Response, a cookie map
 * shared across calls, and a pluggable proxy source.
 */
package org.jaldevex.melospider.fetcher;

import java.util.Map;

import org.jaldevex.melospider.SpiderException;

public interface Fetcher {

    public Map<String,String> getCookies();

    public void setCookies(Map<String,String> cookies);

    public Response get(String url) throws SpiderException;

    public Response post(String url, Map<String,String> data) throws SpiderException;
    
    public void setProxyManager(ProxyManager proxyManager);
}
