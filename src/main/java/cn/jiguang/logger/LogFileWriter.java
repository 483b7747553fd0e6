/*
 * Writes a list of log lines to a new dated text file whose name is the first unused number under
 * LogConfig's path prefix. Afterwards it clears LogConfig's pending list and calls
 * LogConfig.onWriteFinished, even when writing fails.
 */
package cn.jiguang.logger;

import cn.jiguang.util.DateUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

final class LogFileWriter implements Runnable {
    /**
     * Each element is cast to String when written, so a non-String entry throws and stops writing
     * at that point.
     */
    final ArrayList lines;

    LogFileWriter(ArrayList l) {
        this.lines = l;
    }

    @Override
    public final void run() {
        BufferedWriter out = null;
        try {
            String logFile = LogConfig.logPathPrefix + "-" + DateUtils.getCurrentDate() + "_1.txt";
            File file = new File(logFile);
            file.getParentFile().mkdirs();
            // look for an unused numbered file name, giving up after a few tries
            int totalErrorFile = 2;
            while (file.exists()) {
                logFile = LogConfig.logPathPrefix + "-" + DateUtils.getCurrentDate() + "_" + totalErrorFile + ".txt";
                file = new File(logFile);
                // Names run from _1 to _11. If _1 through _10 all exist, the loop stops on _11
                // without checking it, and FileWriter then truncates any existing content.
                if (totalErrorFile > 10) {
                    Logger.w("Logger", "Unexpected error here, so many existed error file.");
                    break;
                }
                totalErrorFile++;
            }
            Logger.d("Logger", "Write log file: " + file.getName());
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new BufferedWriter(new FileWriter(logFile));
            Iterator it = this.lines.iterator();
            while (it.hasNext()) {
                out.write(((String) it.next()) + "\n");
            }
        } catch (Throwable e) {
            Logger.e("Logger", "write logs to file error", e);
        } finally {
            try {
                // This runs whether writing succeeded or threw, so lines that failed to write are
                // dropped rather than kept for retry.
                LogConfig.pendingLogs.clear();
                if (out != null) {
                    out.close();
                }
            } catch (Throwable e) {
                Logger.e("Logger", "close file stream error", e);
            }
        }
        LogConfig.onWriteFinished();
    }
}
