/*
 * Worker loop of the fetch side: it takes a request from the shared URLManager, calls the fetcher
 * with GET or POST, and puts a non-null response into the DataCenter for parser threads. A request
 * whose fetch returns null is put back at the queue's tail for a later retry. A SpiderException is
 * handed to the parser registered on the DataCenter, if there is one.
 */
package org.jaldevex.melospider.fetcherManager;

import org.jaldevex.melospider.SpiderException;
import org.jaldevex.melospider.fetcher.Fetcher;
import org.jaldevex.melospider.fetcher.FetcherParam;
import org.jaldevex.melospider.fetcher.Response;
import org.jaldevex.melospider.thread.DataCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetcherThread implements Runnable {

    // URL资源管理
    private URLManager urlManager;
    // URL爬取动作
    private Fetcher fetcher;
    // 数据中心
    private DataCenter dataCenter;
    // 是否执行
    private boolean runFlag;

    private Logger logger;

    public FetcherThread(URLManager urlManager, Fetcher fetcher, DataCenter dataCenter) {
        this.runFlag = true;
        this.logger = LoggerFactory.getLogger(getClass());
        this.urlManager = urlManager;
        this.fetcher = fetcher;
        this.dataCenter = dataCenter;
    }

    @Override
    public void run() {
        // Checked once before the loop; without either one the task returns at once, and
        // dataCenter is not checked here.
        if (urlManager == null || fetcher == null) {
            logger.error("param is null, please check URLManager, or Fetcher");
            return;
        }
        FetcherParam entry;
        while (runFlag) {
            entry = urlManager.take();
            // take returns null after an interrupt, and the loop then waits on take again.
            if (entry == null) {
                continue;
            }
            try {
                // An entry whose method matches neither case is dropped without a fetch.
                switch (entry.method) {
                    case POST:
                        if (!process(fetcher.post(entry.url, entry.data), entry.url)) {
                            // Retries have no limit here, so a URL that keeps yielding null cycles
                            // through the queue again.
                            urlManager.put(entry);
                        }
                        break;
                    case GET:
                        if (!process(fetcher.get(entry.url), entry.url)) {
                            urlManager.put(entry);
                        }
                        break;
                }
            } catch (SpiderException e) {
                e.printStackTrace();
                // The parser is read from the DataCenter at each failure, so a parser registered
                // after this thread started still receives exceptions, and its own
                // RuntimeException is logged so the loop goes on.
                if (dataCenter.getParser() != null) {
                    try {
                        dataCenter.getParser().onException(e);
                    } catch (RuntimeException re) {
                        logger.error("parser onException fail", re);
                    }
                }
            }
        }
    }

    /**
     * Returns false only for a null response, which tells run to requeue the entry.
     */
    private boolean process(Response response, String url) {
        if (response == null) {
            logger.error("fetcher " + url + " fail, respone is null");
            return false;
        }
        dataCenter.put(response);
        return true;
    }
}
