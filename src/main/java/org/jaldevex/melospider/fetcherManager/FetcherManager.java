/*
 * Builds the fetch side of the crawler. One queue of requests and one fetcher are shared by a
 * fixed pool of worker threads, each looping to take requests from that queue and hand responses
 * to the DataCenter.
 */
package org.jaldevex.melospider.fetcherManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jaldevex.melospider.fetcher.DefaultFetcher;
import org.jaldevex.melospider.fetcher.Fetcher;
import org.jaldevex.melospider.thread.DataCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetcherManager {

    private Logger logger;

    private ExecutorService executor;

    private URLManager urlManager;
    private Fetcher fetcher;

    public FetcherManager(int size, DataCenter dataCenter) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.urlManager = new DefaultURLManager();
        this.fetcher = new DefaultFetcher();
        // With a size of zero or below, no executor or threads are created, yet the queue and
        // fetcher still exist and both getters work.
        if (size > 0) {
            // Pool size equals the task count, so each long-running FetcherThread holds one pool
            // thread; for example, size 5 gives 5 concurrent fetchers.
            executor = Executors.newFixedThreadPool(size);
            for (int i = 0; i < size; i++) {
                addThread(new FetcherThread(this.urlManager, fetcher, dataCenter));
            }
            logger.info("create fetcher thread pool with size " + size);
        }
    }

    private void addThread(FetcherThread fetcherThread) {
        executor.execute(fetcherThread);
    }

    public Fetcher getFetcher() {
        return fetcher;
    }

    public URLManager getURLManager() {
        return urlManager;
    }
}
