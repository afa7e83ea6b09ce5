package es.prilevel.tv.logging;

import android.content.Context;
import android.widget.Toast;

import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.logging.NullLogger;
import es.prilevel.tv.sync.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Holds the logger shared by the whole process and reads log files back for display.
 */
public class AppLogger {

    public static ILogger Current;

    /**
     * Creates the logger lazily on the first call. The enable-logging setting is read only then,
     * so changing it later has no effect while Current is set. Synchronized, so threads asking at
     * once share one logger.
     */
    public static synchronized ILogger getLogger(Context context) {

        if (Current == null){
            Current = createLogger(context);
        }

        return Current;
    }

    private static final void toast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private static ILogger createLogger(Context context) {

        boolean enableLogging = AppSettings.getEnableLogging(context);
        if (!enableLogging) {
            return new NullLogger();
        }

        return new SimpleLogger(context);
    }

    public static ArrayList<LogFileInfo> getLogFiles(Context context){

        ArrayList<LogFileInfo> files = SimpleLogger.getLogFiles(context);
        // If the log folder yields nothing, for example when there is no external storage, the
        // current log is listed instead, under its bare file name, which getLogFile finds in the
        // app's private files directory.
        if (files.size() == 0) {

            // Use the current log file
            if (Current instanceof SimpleLogger) {
                String currentPath = ((SimpleLogger)Current).logFilePath;
                if (currentPath != null) {
                    LogFileInfo info = new LogFileInfo();
                    info.setName(new File(currentPath).getName());
                    files.add(info);
                }
            }

        }

        return files;
    }

    public static File getLogFile(Context context, String filePath){
        return SimpleLogger.getLogFile(context, filePath);
    }

    /**
     * Never returns null. A missing file or a read failure gives an empty list and shows a short
     * toast instead of throwing.
     */
    public static ArrayList<String> getLogLines(Context context, String filePath){


        File file = SimpleLogger.getLogFile(context, filePath);

        if (file == null || !file.exists())
        {
            toast(context, String.format("file does not exist: --%s--", filePath));
            return new ArrayList<String>();
        }

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            ArrayList<String> lines = new ArrayList<String>();

            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }

            // The finally block closes inputStream again, and closing an already-closed
            // FileInputStream does nothing.
            reader.close();
            return lines;
        }
        catch(FileNotFoundException ex) {
            toast(context, String.format("FileNotFoundException: %s", ex.getMessage()));
        }
        catch(IOException ex) {
            toast(context, String.format("IOException: %s", ex.getMessage()));
        }
		catch(Exception ex) {
			toast(context, String.format("Exception: %s", ex.getMessage()));
		}
        finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex) {
                    toast(context, String.format("Exception closing FileInputStream: %s", ex.getMessage()));
                }
            }
        }

        return new ArrayList<String>();
    }
}
