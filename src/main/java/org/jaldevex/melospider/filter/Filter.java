package org.jaldevex.melospider.filter;

/**
 * 链接过滤器
 */
public interface Filter {

    /**
     * 添加url到过滤器中
     */
    void add(String url);

    /**
     * 判断url是否在过滤器中
     */
    boolean exist(String url);

    /**
     * 移除url
     */
    void delete(String url);

    /**
     * 清空过滤器
     */
    void clear();

    /**
     * 返回添加到过滤器中的元素个数
     */
    int size();
}
