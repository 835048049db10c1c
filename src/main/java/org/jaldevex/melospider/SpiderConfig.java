package org.jaldevex.melospider;

/**
 * 
 * 爬虫配置类
 */
public class SpiderConfig {
	/**
	 * 下载线程池大小
	 */
	private int fetcherPoolSize=5;
	/**
	 * 解析线程池大小
	 */
	private int parserPoolSize=5;
	/**
	 * @return the fetcherPoolSize
	 */
	public int getFetcherPoolSize() {
		return fetcherPoolSize;
	}
	/**
	 * @param fetcherPoolSize the fetcherPoolSize to set
	 */
	public void setFetcherPoolSize(int fetcherPoolSize) {
		// The value is not range-checked here. Spider passes it unchanged to fetcherInit, and it
		// defaults to 5.
		this.fetcherPoolSize = fetcherPoolSize;
	}
	/**
	 * @return the parserPoolSize
	 */
	public int getParserPoolSize() {
		return parserPoolSize;
	}
	/**
	 * @param parserPoolSize the parserPoolSize to set
	 */
	public void setParserPoolSize(int parserPoolSize) {
		// The value is not range-checked here. Spider passes it unchanged to parserInit.
		this.parserPoolSize = parserPoolSize;
	}
	
}
