/*
 * Contract for the queue of fetch requests that FetcherThread takes from and puts failed requests
 * back into.
 */
package org.jaldevex.melospider.fetcherManager;

import java.util.Date;

import org.jaldevex.melospider.fetcher.FetcherParam;

public interface URLManager {
    boolean put(FetcherParam data);

    FetcherParam take();

    int size();

    void clear();

    boolean contains(FetcherParam o);

    Date lastPut();

    Date lastTake();
}
