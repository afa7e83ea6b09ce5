/*
 * A logging interface with one method per severity, each taking a message and optional extra
 * arguments; ErrorException and FatalException also take an exception.
 */
package es.prilevel.tv.model.logging;

public interface ILogger {
    void Debug(String msg, Object... paramList);

    void Info(String msg, Object... paramList);

    void Warn(String msg, Object... paramList);

    void Error(String msg, Object... paramList);

    void ErrorException(String msg, Throwable ex, Object... paramList);

    void Fatal(String msg, Object... paramList);

    /**
     * Accepts Exception, narrower than the Throwable that ErrorException takes.
     */
    void FatalException(String msg, Exception ex, Object... paramList);
}
