/*
 * Appends log messages to a text file through a background thread, so callers never wait on file
 * I/O. Each public level method formats its message and puts it on the worker's queue. The worker
 * takes messages one at a time and appends each to the file chosen at construction. That file sits
 * in a "logs" folder under external app storage when that storage exists, else in the app's
 * private files directory, and the static helpers list and resolve files in the same places. The
 * level is not written into the line.
 */
package es.prilevel.tv.logging;

import android.content.Context;
import android.os.Build;

import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.logging.LogSeverity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleLogger implements ILogger {

    /**
     * One worker thread per logger, started by the constructor; it blocks on its queue and never
     * exits.
     */
    Worker worker = new Worker();

    private Context context;
    public String logFilePath;

    public SimpleLogger(Context context) {

        this.context = context;
        // The path is fixed once per logger, so each new logger instance writes a new file.
        this.logFilePath = getLogFilePath(context);
        worker.start();
    }

    public static File getLogFile(Context context, String logFilePath){

        File logFileFolder = getLogFileFolder(context);
        if (logFileFolder != null) {

            logFileFolder.mkdir();

            File[] fileArray = logFileFolder.listFiles();
            if (fileArray != null) {
                for (File file: fileArray) {
                    if (!file.isDirectory()) {
                        // Names are compared ignoring case, and only plain files in the logs
                        // folder are considered.
                        if (logFilePath.equalsIgnoreCase(file.getName())) {

                            return file;
                        }
                    }
                }
            }
        }

        // Reached when there is no external folder or no matching file; the returned File may not
        // exist, which AppLogger.getLogLines checks.
        return context.getFileStreamPath(logFilePath);
    }

    public static File getLogFileFolder(Context context){

        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {

            return new File(externalDir, "logs");
        }

        return null;
    };

    private static String getLogFilePath(Context context) {
        // The name carries the creation time in milliseconds, so files from separate loggers
        // differ unless created in the same millisecond.
        String filename = "emby_android_" + new Date().getTime() + ".txt";

        File logFileFolder = getLogFileFolder(context);
        if (logFileFolder != null) {

            // Make sure the folder exists
            logFileFolder.mkdir();

            File logfile = new File(logFileFolder, filename);

            return logfile.getPath();
        }

        return context.getFileStreamPath(filename).getAbsolutePath();

    }

    public static ArrayList<LogFileInfo> getLogFiles(Context context) {

        File logFileFolder = getLogFileFolder(context);

        ArrayList<File> sorted = new ArrayList<File>();
        if (logFileFolder != null) {

            File[] fileArray = logFileFolder.listFiles();
            if (fileArray != null) {
                for (File file: fileArray) {
                    if (!file.isDirectory()) {
                        sorted.add(file);
                    }
                }
            }
        }

        // Sort
        Collections.sort(sorted, new Comparator<File>() {
            public int compare(File file1, File file2) {

                long l1 = file1.lastModified();
                long l2 = file2.lastModified();

                if (l1 == l2) {
                    return 0;
                }
                else if (l1 > l2) {
                    // Returning -1 when file1 is newer puts the newest first: for files modified
                    // at 2000 and 1000, the 2000 file is listed first.
                    return -1;
                }
                else {
                    return 1;
                }
            }
        });

        ArrayList<LogFileInfo> files = new ArrayList<LogFileInfo>();

        for (File file : sorted) {

            LogFileInfo info = new LogFileInfo();
            info.setName(file.getName());

            Date date = new Date();
            date.setTime(file.lastModified());

            // java.time needs API 26, so on older devices DateModified stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info.setDateModified(DateTimeFormatter.ISO_INSTANT.format(date.toInstant()));
            }

            files.add(info);
        }

        return files;
    }

    private void logException(String msg, Exception ex, LogSeverity severity)
    {
        try {

            // Frames are separated by carriage returns, and the cause's class and frames follow
            // "caused by" directly; only one level of cause is added, and this overload leaves out
            // the exception's message.
            msg += "\r" + stackTraceToString(ex);

            if (ex.getCause() != null) {
                msg += "caused by " + stackTraceToString(ex.getCause());
            }
        }
        catch (Exception e) {
            Error("FileLogger","failed to parse exception");
        }

        logText(msg);
    }

    private void logException(String msg, Throwable ex, LogSeverity severity)
    {
        try {

			String throwableMessage = ex.getMessage();
			if (throwableMessage != null) {
				msg += ": " + throwableMessage;
			}

            msg += "\r" + stackTraceToString(ex);

            if (ex.getCause() != null) {
                msg += "caused by " + stackTraceToString(ex.getCause());
            }
        }
        catch (Exception e) {
            Error("FileLogger", "failed to parse exception");
        }

        logText(msg);
    }

    private void logText(String msg) {

        try {
            // put on an unbounded LinkedBlockingQueue does not block, so callers return at once;
            // if it throws, the message is dropped.
            worker.queue.put(msg);
        }
        catch (Exception ex) {
         ;
        }
    }

    private void logTextInternal(String msg) throws IOException {

        if (msg == null) {
            return;
        }

        // Runs only on the worker thread, so writes happen one at a time and lines never
        // interleave.
        File logFile = new File(logFilePath);

        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        // Each line starts with Date.toString() of the write time, not of the time the message was
        // queued, and ends with "\n".
        msg = new Date().toString() + " " + msg + "\n";
        byte[] bytes = msg.getBytes();

        // Opened in append mode and closed after each message, so earlier content is kept and
        // nothing stays open between messages.
        OutputStream outputStream = new FileOutputStream(logFile, true);
        try {
            outputStream.write(bytes);
        }
        finally {
            outputStream.close();
        }
    }

    private void logTextToFile(String msg) {

        try {
            this.logTextInternal(msg);
        }
        catch (Exception ex) {
            // Write failures are dropped silently so the worker thread keeps running.
            ;
        }
    }

    private String stackTraceToString(Throwable tr)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tr.getClass().getName()).append("\r");
        for (StackTraceElement el : tr.getStackTrace())
        {
            stringBuilder.append(el.toString()).append("\r");
        }
        return stringBuilder.toString();
    }

    public void Debug(String msg, Object... paramList) {

        String message = msg;

        if (paramList != null && paramList.length != 0) {

            // Formatting happens on the caller's thread; a message without arguments is queued as
            // is, so "%" needs no escaping.
            message = String.format(message, paramList);
        }

        logText(message);
    }

    public void Info(String msg, Object... paramList) {

        String message = msg;

        if (paramList != null && paramList.length != 0) {

            message = String.format(message, paramList);
        }

        logText(message);
    }

    public void Warn(String msg, Object... paramList) {

        String message = msg;

        if (paramList != null && paramList.length != 0) {

            message = String.format(message, paramList);
        }

        logText(message);
    }

    public void Error(String msg, Object... paramList) {

        String message = msg;

        if (paramList != null && paramList.length != 0) {

            message = String.format(message, paramList);
        }

        logText(message);
    }

    public final void ErrorException(String msg, Throwable ex, Object... paramList) {

        if (paramList != null && paramList.length != 0) {

            msg = String.format(msg, paramList);
        }

        logException(msg, ex, LogSeverity.Error);
    }

    public void Fatal(String msg, Object... paramList) {

        String message = msg;

        if (paramList != null && paramList.length != 0) {

            message = String.format(message, paramList);
        }

        logText(message);
    }

    public void FatalException(String msg, Exception ex, Object... paramList) {
        if (paramList != null && paramList.length != 0) {

            msg = String.format(msg, paramList);
        }

        // Reaches the Exception overload of logException, which records class and frames but not
        // the exception message; ErrorException takes the Throwable overload, which adds ": " and
        // the message first.
        logException(msg, ex, LogSeverity.Fatal);
    }

    class Worker extends Thread {
        BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        public void run() {

            while (true) {
                String msg = null;
                try {
                    // take blocks until a message arrives; on interrupt the trace is printed and
                    // the loop waits again, so the thread ends only with the process.
                    msg = queue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                logTextToFile(msg);
            }
        }
    }
}
