/*
 * Consumer loop of the parse side. It takes each fetched response from the DataCenter and passes
 * its body to the parser, either as raw HTML or as a jsoup Document, depending on isDomFirst.
 */
package org.jaldevex.melospider.parserManager;

import org.jaldevex.melospider.fetcher.Response;
import org.jaldevex.melospider.parser.Parser;
import org.jaldevex.melospider.thread.DataCenter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserThread implements Runnable {
    private Logger logger;
    private DataCenter dataCenter;
    private Parser parser;
    private boolean runFlag;

    public ParserThread(DataCenter dataCenter, Parser parser) {
        this.runFlag = true;
        this.logger = LoggerFactory.getLogger(getClass());

        this.dataCenter = dataCenter;
        this.parser = parser;
    }

    @Override
    public void run() {
        // Checked once; with no parser, the task returns before it consumes any response.
        if (parser == null) {
            logger.error("parser is null");
            return;
        }
        Response response;
        while (runFlag) {
            response = dataCenter.take();
            // DataCenter.take returns null only after an interrupt, and the loop then waits again.
            if (response == null) {
                continue;
            }
            try {
                // isDomFirst is asked for each response, so a parser may change its choice between
                // pages.
                if (!parser.isDomFirst()) {
                    parser.handleHtml(response.getBody());
                    continue;
                }
                Document dom = Jsoup.parse(response.getBody());
                // Falls back to the raw HTML when no Document is produced.
                if (dom != null) {
                    parser.handleDom(dom);
                } else {
                    parser.handleHtml(response.getBody());
                }
            } catch (RuntimeException e) {
                // 解析器抛出的异常不能结束本线程
                logger.error("parse fail", e);
            }
        }
    }
}
