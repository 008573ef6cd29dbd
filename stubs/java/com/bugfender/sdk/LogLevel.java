// Stand-in for the Bugfender remote logger's client (see README): its log levels.
package com.bugfender.sdk;

public enum LogLevel {
    Debug,
    Info,
    Error,
    Warning
}
