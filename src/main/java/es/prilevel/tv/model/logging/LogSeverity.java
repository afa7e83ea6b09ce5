/*
 * Five severities, ordered like ILogger's methods from Debug to Fatal.
 */
package es.prilevel.tv.model.logging;

public enum LogSeverity {
    Debug,
    Info,
    Warn,
    Error,
    Fatal
}
