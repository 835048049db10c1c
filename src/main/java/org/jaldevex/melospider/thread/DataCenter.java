/*
 * Hands fetched responses from fetcher threads to parser threads through one unbounded blocking
 * queue. It also holds the parser that fetcher threads notify of fetch failures.
 */
package org.jaldevex.melospider.thread;

import java.util.concurrent.LinkedBlockingQueue;

import org.jaldevex.melospider.fetcher.Response;
import org.jaldevex.melospider.parser.Parser;

public class DataCenter {

    private LinkedBlockingQueue<Response> dataqueue = new LinkedBlockingQueue<>();
    // 接收爬取失败的解析器
    private Parser parser;

    public Parser getParser() {
        return parser;
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    public void put(Response response) {
        try {
            dataqueue.put(response);
        } catch (InterruptedException e) {
            // On interrupt the response is not queued, and the caller is not told.
            e.printStackTrace();
        }
    }

    public Response take() {
        try {
            return dataqueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only when take was interrupted.
        return null;
    }
}
