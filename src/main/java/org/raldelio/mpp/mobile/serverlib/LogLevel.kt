/*
 * Three severity levels. InvalidServerResponse creates its CLog with INFO.
 */
package org.raldelio.mpp.mobile.serverlib

enum class LogLevel {
    DEBUG,
    INFO,
    ERROR
}
