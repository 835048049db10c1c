/*
 * The two request kinds a queued FetcherParam can carry.
 */
package org.jaldevex.melospider.fetcher;

/**
 * 定义请求方式.
 */
public enum Method {
    GET,
    POST,
}
