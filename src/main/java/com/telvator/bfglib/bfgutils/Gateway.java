package com.telvator.bfglib.bfgutils;

/**
 * A gate that holds its callers in waitUntilOpen() until open() is called; once open it stays
 * open.
 */
public class Gateway {
    private final String mName;
    private boolean mOpen = false;

    public Gateway(String name) {
        mName = name;
    }

    public synchronized void open() {
        mOpen = true;
        notifyAll();
    }

    public synchronized void waitUntilOpen() {
        while (!mOpen) {
            bfgLog.debug(mName, "Waiting for the gateway to open");
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
