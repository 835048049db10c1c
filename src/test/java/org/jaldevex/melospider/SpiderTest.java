/*
 * Runs Spider against a loopback test server: asynchronous get and post pass pages to a recording
 * Parser, failures reach its onException, and synchronous calls return a Response or throw. The
 * server copies each request's Cookie headers into a shared field so the cookie test can check
 * what was sent. Other tests cover proxy authentication, the url filter and the request queue.
 * Spiders built with a second argument of 1 pass pages to the parser; those built with 0 serve
 * only synchronous calls or queue inspection.
 */
package org.jaldevex.melospider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jaldevex.melospider.fetcher.FetcherParam;
import org.jaldevex.melospider.fetcher.Method;
import org.jaldevex.melospider.fetcher.ProxyManager;
import org.jaldevex.melospider.fetcher.Response;
import org.jaldevex.melospider.fetcherManager.URLManager;
import org.jaldevex.melospider.filter.Filter;
import org.jaldevex.melospider.parser.Parser;
import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SpiderTest {

	/**
	 * Nothing listens on port 1, so a request here fails with a refused connection instead of
	 * waiting for a timeout.
	 */
	private static final String REFUSED = "http://127.0.0.1:1/";
	private static HttpServer server;
	/**
	 * Written by the server's handler thread and read by the test thread, hence volatile; holds
	 * the Cookie header values of the latest request, or null when it sent none.
	 */
	private static volatile List<String> cookieHeaders;

	/** 页面的标题是路径；/echo 返回请求体；/login 设置Cookie；/empty 没有内容 */
	@BeforeClass
	public static void start() throws Exception {
		server = TestServer.serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Recorded before any branch, so even /empty requests update it.
			cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			if (path.equals("/empty")) {
				// A length of -1 sends no body; syncGet is still expected to return an empty
				// string rather than null.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			if (path.equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			}
			// Only the first line of the request body is echoed, so a posted form must arrive on a
			// single line.
			String body = path.equals("/echo")
					? new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine()
					: "<html><head><title>" + path.substring(1) + "</title></head><body>page</body></html>";
			TestServer.reply(exchange, 200, body.getBytes("UTF-8"));
		});
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(String path) {
		return TestServer.url(server, path);
	}

	/** 记录收到的页面（DOM时为标题）和失败 */
	static class Pages implements Parser {
		/**
		 * Chooses the path the test expects: true gives the page title through handleDom, false
		 * gives the raw markup through handleHtml.
		 */
		final boolean domFirst;
		final BlockingQueue<String> pages = new LinkedBlockingQueue<>();
		final BlockingQueue<SpiderException> failures = new LinkedBlockingQueue<>();

		Pages(boolean domFirst) {
			this.domFirst = domFirst;
		}

		public void handleDom(Document dom) {
			pages.add(dom.title());
		}

		public void handleHtml(String html) {
			pages.add(html);
		}

		public boolean isDomFirst() {
			return domFirst;
		}

		public void onException(SpiderException e) {
			failures.add(e);
		}

		/**
		 * Returns null after 10 seconds, so a page that never comes fails the assertion instead of
		 * hanging the test.
		 */
		String next() throws InterruptedException {
			return pages.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * HashMap order is not fixed, so callers check for each pair with contains rather than
	 * comparing an exact encoded string.
	 */
	private static Map<String, String> form() {
		Map<String, String> form = new HashMap<>();
		form.put("name", "melo");
		form.put("lang", "zh");
		return form;
	}

	@Test
	public void getHandsThePageToTheParser() throws Exception {
		Pages dom = new Pages(true);
		new Spider(dom, 1).get(url("/home"));
		assertEquals("home", dom.next());

		Pages html = new Pages(false);
		new Spider(html, 1).get(url("/home"));
		// The whole served markup arrives unchanged when DOM parsing is not requested.
		assertEquals("<html><head><title>home</title></head><body>page</body></html>", html.next());
	}

	@Test
	public void postSendsTheFormAndHandsThePageToTheParser() throws Exception {
		Pages parser = new Pages(false);
		new Spider(parser, 1).post(url("/echo"), form());
		String received = parser.next();
		// The echoed line holds both pairs in either order, such as name=melo&lang=zh.
		assertTrue(received, received.contains("name=melo") && received.contains("lang=zh"));
	}

	@Test
	public void failedRequestReachesOnException() throws Exception {
		Pages parser = new Pages(true);
		new Spider(parser, 1).get(REFUSED);
		SpiderException e = parser.failures.poll(10, TimeUnit.SECONDS);
		assertNotNull(e);
		// The exception carries the exact url that was requested.
		assertEquals(REFUSED, e.getUrl());
	}

	@Test
	public void parserThatThrowsKeepsTheThreadsRunning() throws Exception {
		// Each override records first and then throws, so the recorded entries prove the call was
		// made even though it failed.
		Pages parser = new Pages(true) {
			public void handleDom(Document dom) {
				super.handleDom(dom);
				throw new IllegalStateException("handleDom");
			}

			public void onException(SpiderException e) {
				super.onException(e);
				throw new IllegalStateException("onException");
			}
		};
		Spider spider = new Spider(parser, 1);
		// Successes and failures alternate; if a thrown exception stopped processing, the later
		// page and failure would not arrive before the polls time out.
		spider.get(url("/one"));
		spider.get(REFUSED);
		spider.get(url("/two"));
		spider.get(REFUSED);
		assertEquals("one", parser.next());
		assertEquals("two", parser.next());
		assertNotNull(parser.failures.poll(10, TimeUnit.SECONDS));
		assertNotNull(parser.failures.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void eachSpiderParsesOnlyItsOwnPages() throws Exception {
		Pages first = new Pages(true);
		Pages second = new Pages(true);
		Spider one = new Spider(first, 1);
		Spider two = new Spider(second, 1);
		// Four pages go to the first spider and one to the second.
		for (int i = 0; i < 4; i++) {
			one.get(url("/one"));
		}
		two.get(url("/two"));
		for (int i = 0; i < 4; i++) {
			assertEquals("one", first.next());
		}
		assertEquals("two", second.next());
		// After exactly the expected reads both queues are empty, so neither parser received the
		// other spider's page.
		assertTrue(first.pages.isEmpty() && second.pages.isEmpty());
	}

	@Test
	public void syncRequestsReturnTheBodyOrThrow() throws Exception {
		Spider spider = new Spider(new Pages(true), 0);
		assertTrue(spider.syncGet(url("/home")).getBody().contains("<title>home</title>"));
		String echoed = spider.syncPost(url("/echo"), form()).getBody();
		assertTrue(echoed, echoed.contains("name=melo") && echoed.contains("lang=zh"));
		assertEquals("", spider.syncGet(url("/empty")).getBody());
		// A failed synchronous call throws instead of going to onException, and the exception
		// still carries the url.
		SpiderException e = assertThrows(SpiderException.class, () -> spider.syncGet(REFUSED));
		assertEquals(REFUSED, e.getUrl());
	}

	@Test
	public void cookiesAreSentAndKeptFromResponses() throws Exception {
		Spider spider = new Spider(new Pages(true), 0);
		Map<String, String> cookie = new HashMap<>();
		cookie.put("lang", "zh");
		spider.setCookie(cookie);
		Response response = spider.syncGet(url("/login"));
		// The cookie given through setCookie is already sent on the first request.
		assertTrue(cookieHeaders.get(0).contains("lang=zh"));
		// The response holds only the cookie set by this reply, with the Path attribute stripped.
		assertEquals(Collections.singletonMap("sid", "abc"), response.getCookies());
		spider.syncGet(url("/home"));
		// The cookie from /login is sent on the next request together with the one set by hand.
		assertTrue(cookieHeaders.get(0).contains("lang=zh") && cookieHeaders.get(0).contains("sid=abc"));
	}

	@Test
	public void requestsGoThroughTheProxyWithUserAndPassword() throws Exception {
		// The exact header the proxy accepts: the Basic scheme with the base64 of user:password.
		final String auth = "Basic " + Base64.getEncoder().encodeToString("melo:secret".getBytes("UTF-8"));
		final BlockingQueue<String> proxied = new LinkedBlockingQueue<>();
		final HttpServer proxy = TestServer.serve(exchange -> {
			// Without matching credentials the proxy answers 407 with a challenge, so the test
			// passes only if the spider sends the user name and password from its ProxyManager.
			if (!auth.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				TestServer.reply(exchange, 407, new byte[0]);
				return;
			}
			// A client talking to a proxy sends the absolute url, so the full address is recorded
			// here.
			proxied.add(exchange.getRequestURI().toString());
			if (exchange.getRequestURI().getPath().equals("/moved")) {
				// The redirect points back to a page the proxy would serve; a client following it
				// would get via proxy instead of moved.
				exchange.getResponseHeaders().add("Location", "http://example.invalid/page");
				TestServer.reply(exchange, 302, "moved".getBytes("UTF-8"));
				return;
			}
			TestServer.reply(exchange, 200, "via proxy".getBytes("UTF-8"));
		});
		try {
			// Every proxy method points at the local proxy server with fixed credentials.
			Spider spider = new Spider(new Pages(true), 0).setProxyManager(new ProxyManager() {
				public String getProxyIp(String url) {
					return "127.0.0.1";
				}

				public String getHost() {
					return "127.0.0.1";
				}

				public int getPort() {
					return proxy.getAddress().getPort();
				}

				public String getUserName() {
					return "melo";
				}

				public String getPassword() {
					return "secret";
				}
			});
			// Names under .invalid never resolve, so a body can only come back through the proxy.
			assertEquals("via proxy", spider.syncGet("http://example.invalid/page").getBody());
			// poll without waiting is enough, since the handler added the entry before replying.
			assertEquals("http://example.invalid/page", proxied.poll());
			// 经代理的请求同样不跟随重定向
			assertEquals("moved", spider.syncGet("http://example.invalid/moved").getBody());
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void filterRemembersUrls() {
		// A filter built with arguments 8 and 100.
		Filter filter = new Spider(new Pages(true), 0).getFilter(8, 100);
		filter.add("http://a/");
		filter.add("http://b/");
		assertTrue(filter.exist("http://a/"));
		assertFalse(filter.exist("http://c/"));
		// size counts the urls added, not bits set.
		assertEquals(2, filter.size());
		filter.delete("http://a/");
		assertFalse(filter.exist("http://a/"));
		assertEquals(1, filter.size());
		filter.clear();
		assertFalse(filter.exist("http://b/"));
		// clear forgets every url and resets the count to zero.
		assertEquals(0, filter.size());

		// 删除一个url不影响与它共用位的其他url
		Filter full = new Spider(new Pages(true), 0).getFilter(2, 4);
		for (char c = 'a'; c <= 'h'; c++) {
			// Eight urls go into the small filter built with arguments 2 and 4.
			full.add("http://" + c + "/");
		}
		full.delete("http://a/");
		for (char c = 'b'; c <= 'h'; c++) {
			assertTrue(full.exist("http://" + c + "/"));
		}
	}

	@Test
	public void requestsStayQueuedWithoutThreads() {
		// With 0 as the second argument the requests are only checked in the queue.
		Spider spider = new Spider(new Pages(true), 0);
		URLManager urls = spider.getURLManager();
		spider.get("http://a/");
		spider.post("http://b/", form());
		// A request built directly with null data can be put beside those made by get and post.
		FetcherParam own = new FetcherParam("http://c/", Method.GET, null);
		urls.put(own);
		assertEquals(3, urls.size());
		assertTrue(urls.contains(own));
		assertNotNull(urls.lastPut());
		// lastTake is null until the first take.
		assertNull(urls.lastTake());
		// Requests come out in the order they were put, keeping their url, method and form data.
		FetcherParam first = urls.take();
		assertEquals("http://a/", first.url);
		assertEquals(Method.GET, first.method);
		FetcherParam second = urls.take();
		assertEquals("http://b/", second.url);
		assertEquals(Method.POST, second.method);
		assertEquals(form(), second.data);
		assertNotNull(urls.lastTake());
		// clear empties the queue, so contains no longer finds a request that was put earlier.
		urls.clear();
		assertEquals(0, urls.size());
		assertFalse(urls.contains(own));
	}
}
