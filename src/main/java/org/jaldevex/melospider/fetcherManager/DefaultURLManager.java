/*
 * Holds pending fetch requests in an unbounded first-in, first-out blocking queue that fetcher
 * threads share. put appends an entry, take waits until an entry exists, and the times of the last
 * successful put and take are recorded for callers to read.
 */
package org.jaldevex.melospider.fetcherManager;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.jaldevex.melospider.fetcher.FetcherParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultURLManager implements URLManager {

    private Logger logger = LoggerFactory.getLogger(DefaultURLManager.class);

    /**
     * Created without a capacity, so put never waits for room.
     */
    private LinkedBlockingQueue<FetcherParam> taskQueue;

    /**
     * Both stay null until the first successful put or take.
     */
    private Date lastPut;
    private Date lastTake;

    public DefaultURLManager() {
        this.taskQueue = new LinkedBlockingQueue<>();
    }

    @Override
    public boolean put(FetcherParam data) {
        try {
            taskQueue.put(data);
            logger.debug("put " + data);
            lastPut = new Date();
        } catch (InterruptedException e) {
            logger.error("put data fail:" + e.getMessage() + ",data:" + data);
            return false;
        }
        return true;
    }

    @Override
    public int size() {
        return taskQueue.size();
    }

    @Override
    public void clear() {
        taskQueue.clear();
        logger.info("clear");
    }

    @Override
    public FetcherParam take() {
        FetcherParam data;
        try {
            data = taskQueue.take();
            lastTake = new Date();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted take returns null, which FetcherThread skips before calling take
            // again.
            return null;
        }
        return data;
    }

    @Override
    public boolean contains(FetcherParam o) {
        return taskQueue.contains(o);
    }

    @Override
    public Date lastPut() {
        return lastPut;
    }

    @Override
    public Date lastTake() {
        return lastTake;
    }
}
