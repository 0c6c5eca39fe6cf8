/*
 * Wraps a java.util.logging Logger named by the tag, and every method writes at info level, gated
 * by the configured LogLevel.
 */
package org.raldelio.mpp.mobile.serverlib

import java.util.logging.Logger

class CLog(val tag: String, val level: LogLevel = LogLevel.DEBUG) {
    val log: Logger = Logger.getLogger(tag)

    fun d(message: String) {
        if (level == LogLevel.DEBUG) {
            log.info(message)
        }
    }

    fun i(message: String) {
        if (setOf(LogLevel.DEBUG, LogLevel.INFO).contains(level)) {
            log.info(message)
        }
    }

    /**
     * Logs whatever the configured level is.
     */
    fun e(message: String) {
        log.info(message)
    }
}
