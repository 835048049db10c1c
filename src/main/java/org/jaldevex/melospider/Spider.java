/*
 * Front end of the crawler. Each constructor sets up the fetcher and parser pools held by one
 * ThreadManager. The other methods reach through that manager to its fetcher or its URL queue. get
 * and post only enqueue a FetcherParam for later processing, while syncGet and syncPost run the
 * request on the caller's thread and return its Response. The proxy and cookie setters act on the
 * shared fetcher, so they affect requests made after the call.
 */
package org.jaldevex.melospider;

import java.util.Map;

import org.jaldevex.melospider.fetcher.Fetcher;
import org.jaldevex.melospider.fetcher.FetcherParam;
import org.jaldevex.melospider.fetcher.Method;
import org.jaldevex.melospider.fetcher.ProxyManager;
import org.jaldevex.melospider.fetcher.Response;
import org.jaldevex.melospider.fetcherManager.URLManager;
import org.jaldevex.melospider.filter.DefaultFilter;
import org.jaldevex.melospider.filter.Filter;
import org.jaldevex.melospider.parser.Parser;
import org.jaldevex.melospider.thread.ThreadManager;

/**
 * 代表爬虫引擎
 */
public class Spider {
	private ThreadManager threadManager = new ThreadManager();
	
	public Spider(Parser parser) {
		threadManager.fetcherInit().parserInit(parser);
	}
	
	public Spider(Parser parser,int size) {
		// The same size is used for both the fetcher pool and the parser pool.
		threadManager.fetcherInit(size).parserInit(size,parser);
	}
	
	public Spider(Parser parser,SpiderConfig config) {
		// Pool sizes come from the config; an unchanged SpiderConfig gives 5 fetcher threads and 5
		// parser threads.
		threadManager.fetcherInit(config.getFetcherPoolSize()).parserInit(config.getParserPoolSize(),parser);
	}
	
	public Spider setProxyManager(ProxyManager proxyManager) {
		this.threadManager.getFetcherManager().getFetcher().setProxyManager(proxyManager);
		return this;
	}
	
	/**
	 * @param bitSize 表的长度
	 * @param elementSize 预计元素的数量
	 */
	public Filter getFilter(int bitSize,int elementSize) {
		// A new filter is built on every call and is not attached to this spider or its queue.
		return new DefaultFilter(bitSize, elementSize);
	}
	
	public URLManager getURLManager() {
		return this.threadManager.getFetcherManager().getURLManager();
	}
	
	public void get(String url) {
		// GET requests carry no form data, hence the null map.
		this.threadManager.getFetcherManager().getURLManager().put(new FetcherParam(url, Method.GET, null));
	}
	
	public void post(String url,Map<String,String> data) {
		this.threadManager.getFetcherManager().getURLManager().put(new FetcherParam(url, Method.POST, data));
	}
	
	public Spider setCookie(Map<String,String> cookie) {
		Fetcher fetcher=this.threadManager.getFetcherManager().getFetcher();
		fetcher.setCookies(cookie);
		return this;
	}
	
	public Response syncGet(String url) throws SpiderException {
		return this.threadManager.getFetcherManager().getFetcher().get(url);
	}
	
	public Response syncPost(String url,Map<String,String> data) throws SpiderException{
		return this.threadManager.getFetcherManager().getFetcher().post(url, data);
	}
	
	
}
