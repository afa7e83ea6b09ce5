/*
 * Writes log messages to standard output with no level prefix, so every level looks the same. Each
 * message is first run through String.format when arguments are given. The exception variants then
 * add the exception message and one stack frame per line, joined with the platform line separator.
 */
package es.prilevel.tv.logging;

import es.prilevel.tv.model.logging.ILogger;

import java.util.IllegalFormatException;

public class ConsoleLogger implements ILogger {

    private String FormatMessage(String msg, Object... paramList)
    {
        String errorMessage = msg;

        try {
            if (paramList != null && paramList.length > 0)
            {
                // If the format string and arguments don't match, the exception is swallowed and
                // the unformatted msg is printed instead; with no arguments msg is never
                // formatted, so a literal "%" is kept.
                errorMessage = String.format(errorMessage, paramList);
            }
        }
        catch(IllegalFormatException ex) {
            ;
        }

        return errorMessage;
    }

    private String getLineSeparator() {
        return System.lineSeparator();
    }

    private void LogException(String msg, Exception ex, Object... paramList) {

        String errorMessage = FormatMessage(msg, paramList);

        String exceptionMessage = ex.getMessage();
        if (exceptionMessage != null) {

            errorMessage += getLineSeparator() + exceptionMessage;
        }

        // Only this exception's own frames are written; its cause is not followed.
        for (StackTraceElement e : ex.getStackTrace()) {

            errorMessage += getLineSeparator() + e.toString();
        }

        System.out.println(errorMessage);
    }

    public void Debug(String msg, Object... paramList)
    {
        System.out.println(FormatMessage(msg, paramList));
    }

    public void Info(String msg, Object... paramList)
    {
        String message = FormatMessage(msg, paramList);
        System.out.println(message);
    }

    public void Warn(String msg, Object... paramList)
    {
        System.out.println(FormatMessage(msg, paramList));
    }

    public void Error(String msg, Object... paramList) {
        System.out.println(FormatMessage(msg, paramList));
    }

    public void ErrorException(String msg, Exception ex, Object... paramList) {

        LogException(msg, ex, paramList);
    }

    /**
     * A caller passing an Exception gets the more specific Exception overload above; this one is
     * reached only for other Throwables, such as Errors, and builds the same text inline.
     */
    public final void ErrorException(String msg, Throwable ex, Object... paramList) {

        String errorMessage = FormatMessage(msg, paramList);

        String exceptionMessage = ex.getMessage();
        if (exceptionMessage != null) {

            errorMessage += getLineSeparator() + exceptionMessage;
        }

        for (StackTraceElement e : ex.getStackTrace()) {

            errorMessage += getLineSeparator() + e.toString();
        }

        System.out.println(errorMessage);
    }

    public void Fatal(String msg, Object... paramList) {
        System.out.println(FormatMessage(msg, paramList));
    }

    public void FatalException(String msg, Exception ex, Object... paramList) {

        LogException(msg, ex, paramList);
    }
}
