/*
 * Callback contract for page handlers: they receive a parsed jsoup Document or raw HTML, chosen by
 * isDomFirst, and are told of fetch failures.
 */
package org.jaldevex.melospider.parser;

import org.jaldevex.melospider.SpiderException;
import org.jsoup.nodes.Document;

public interface Parser {

    void handleDom(Document dom);

    void handleHtml(String html);

    boolean isDomFirst();

    void onException(SpiderException e);
}
