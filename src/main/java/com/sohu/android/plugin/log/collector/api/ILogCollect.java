/*
 * Contract through which framework code logs statistics entries, keyed by an advId, without
 * depending on the log plugin itself.
 */
package com.sohu.android.plugin.log.collector.api;

/**
 * Statistics log sink; the log plugin provides one (com.sohu.news.log.LogManager), else
 * LogCollectEmpty posts each entry at once.
 */
public interface ILogCollect {

    void initLog(int poolThreadSize);

    void saveLogNow();

    void addLog(int advId, String content);

    void addLogAndPostNow(int advId, String content);
}
