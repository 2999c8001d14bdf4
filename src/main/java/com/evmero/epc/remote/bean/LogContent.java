/*
 * Keeps one process-wide log string behind a single lazily created instance; the string starts
 * empty rather than null, and setLogContent replaces it whole rather than appending.
 */
package com.evmero.epc.remote.bean;

public class LogContent {
    private static LogContent instance = null;
    private String logContent = "";

    private LogContent() {
    }

    public static LogContent getInstance() {
        if (instance == null) {
            synchronized (LogContent.class) {
                if (instance == null) {
                    instance = new LogContent();
                }
            }
        }
        return instance;
    }

    public String getLogContent() {
        return this.logContent;
    }

    public void setLogContent(String content) {
        this.logContent = content;
    }
}
