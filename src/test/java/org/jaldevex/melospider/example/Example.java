/*
 * Crawls each url given on the command line and prints the page title or the failed url, then
 * exits once the latch has been counted down as many times as there are arguments.
 */
package org.jaldevex.melospider.example;

import java.util.concurrent.CountDownLatch;

import org.jaldevex.melospider.Spider;
import org.jaldevex.melospider.SpiderException;
import org.jaldevex.melospider.parser.Parser;
import org.jsoup.nodes.Document;

/**
 * 示例：爬取命令行给出的每个URL，打印页面标题或失败的URL
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		// Both the page handler and the failure handler count down, and with no arguments the
		// count is zero, so await returns at once.
		final CountDownLatch done = new CountDownLatch(args.length);
		Spider spider = new Spider(new Parser() {
			public void handleDom(Document dom) {
				System.out.println("title: " + dom.title());
				done.countDown();
			}

			public void handleHtml(String html) {
			}

			public boolean isDomFirst() {
				return true;
			}

			public void onException(SpiderException e) {
				System.out.println("failed: " + e.getUrl());
				done.countDown();
			}
		});
		for (String url : args) {
			spider.get(url);
		}
		done.await();
		// 线程池不会自行结束
		System.exit(0);
	}
}
