package org.jaldevex.melospider.thread;

import java.util.concurrent.LinkedBlockingQueue;

import org.jaldevex.melospider.fetcher.Response;

public class DataCenter {

    private static LinkedBlockingQueue<Response> dataqueue = new LinkedBlockingQueue<>();

    public void put(Response response) {
        try {
            dataqueue.put(response);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Response take() {
        try {
            return dataqueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
