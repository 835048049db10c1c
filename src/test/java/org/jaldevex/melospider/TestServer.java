/*
 * Starts loopback HTTP servers for tests, builds urls to them and writes complete replies; callers
 * must stop each server themselves.
 */
package org.jaldevex.melospider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 测试用的本机HTTP服务：127.0.0.1上的随机端口
 */
public class TestServer {

	public static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which url then reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The length goes out in the headers before the body, and closing the stream ends the
	 * exchange.
	 */
	public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
