/*
 * Entry point that wires both sides together: one DataCenter is created first and passed to the
 * fetcher and parser managers, so fetched responses flow to the parsers. The init methods return
 * this for chaining and can be called in either order. parserInit also registers the parser to
 * receive fetch failures.
 */
package org.jaldevex.melospider.thread;

import org.jaldevex.melospider.fetcherManager.FetcherManager;
import org.jaldevex.melospider.parser.Parser;
import org.jaldevex.melospider.parserManager.ParserManager;

public class ThreadManager {
    private FetcherManager fetcherManager;
    private ParserManager parserManager;

    private DataCenter dataCenter;
    /**
     * Thread count used by the init methods that take no size.
     */
    private final int defaultSize = 5;

    public ThreadManager() {
        this.dataCenter = new DataCenter();
    }

    public FetcherManager getFetcherManager() {
        return fetcherManager;
    }

    public ParserManager getParserManager() {
        return parserManager;
    }

    public ThreadManager fetcherInit() {
        return fetcherInit(defaultSize);
    }

    public ThreadManager parserInit(Parser parser) {
        return parserInit(defaultSize, parser);
    }

    public ThreadManager fetcherInit(int size) {
        // Each getter returns null until its matching init has run.
        fetcherManager = new FetcherManager(size, dataCenter);
        return this;
    }

    public ThreadManager parserInit(int size, final Parser parser) {
        parserManager = new ParserManager(size, dataCenter, parser);
        dataCenter.setParser(parser);
        return this;
    }
}
