/*
 * Implements every ILogger method with an empty body, so code holding an ILogger can call it
 * without a null check. Every call returns without output, and arguments are never read.
 */
package es.prilevel.tv.model.logging;

/**
 * Discards everything; used while logging is turned off.
 */
public class NullLogger implements ILogger {
    public void Debug(String msg, Object... paramList) {
    }

    public void Info(String msg, Object... paramList) {
    }

    public void Warn(String msg, Object... paramList) {
    }

    public void Error(String msg, Object... paramList) {
    }

    public void ErrorException(String msg, Throwable ex, Object... paramList) {
    }

    public void Fatal(String msg, Object... paramList) {
    }

    public void FatalException(String msg, Exception ex, Object... paramList) {
    }
}
