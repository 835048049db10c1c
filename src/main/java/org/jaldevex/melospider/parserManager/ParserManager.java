/*
 * Starts the parse side: a fixed pool in which every thread runs a ParserThread, all sharing one
 * DataCenter and one Parser instance.
 */
package org.jaldevex.melospider.parserManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jaldevex.melospider.parser.Parser;
import org.jaldevex.melospider.thread.DataCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserManager {

    private Logger logger;

    private ExecutorService executor;

    public ParserManager(int size, DataCenter dataCenter, Parser parser) {
        this.logger = LoggerFactory.getLogger(getClass());
        // A size of zero or below starts no threads, so responses put into the DataCenter stay
        // queued.
        if (size > 0) {
            executor = Executors.newFixedThreadPool(size);
            for (int i = 0; i < size; i++) {
                // All threads share the same parser object, so its handlers can run on several
                // threads at once.
                addThread(new ParserThread(dataCenter, parser));
            }
            logger.info("create parser thread pool with size " + size);
        }
    }

    private void addThread(ParserThread parserThread) {
        executor.execute(parserThread);
    }
}
