/*
 * Builds paths under the external storage root for the app's Cut folder, checks whether that
 * storage is mounted, and appends text to files there. getLogFilePath and getCacheFile return an
 * empty string when storage is not writable, so callers must check for that before opening a file.
 * writeSDFile reports failures only by printing the stack trace.
 */
package veldanor.net.cut.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Description 本地文件操作工具类
 */

public class FileUtil {

    /**
     * 日志文件的存储位置 log.txt
     */
    public static final String LOG_FILE = File.separator + "Cut" + File.separator + "Log" + File.separator + "log.txt";

    /**
     * Folder for cached files, relative to the storage root; getCacheFile prefixes it with that
     * root.
     */
    public static final String CACHE_FILE = File.separator + "Cut" + File.separator + "Cache";

    public FileUtil() {

    }

    /**
     * 创建新的一个文件夹
     *
     * @param filePath 路径名
     * @return 是否创建成功
     */
    public static boolean createNewFolder(String filePath) {
        boolean result = false;
        // filePath is appended directly to the storage root, so it must start with a separator, as
        // LOG_FILE and CACHE_FILE do.
        File file = new File(Environment.getExternalStorageDirectory() + filePath);
        if (file.exists()) {
            result = true;
        } else {
            // mkdir makes only the last folder, so creating CACHE_FILE succeeds only once /Cut
            // exists; call this for /Cut first.
            result = file.mkdir();
        }
        return result;
    }

    /**
     * 估计出需要的log.txt文件的绝对路径 PATH + log_FILE
     *
     * @return log.txt的绝对路径
     */
    public static String getLogFilePath() {
        String logFilePath = "";
        if (isExternalStorageWritable()) {
            logFilePath = Environment.getExternalStorageDirectory() + LOG_FILE;
        }
        return logFilePath;
    }


    public static String getCacheFile() {
        String cacheFilePath = "";
        if (isExternalStorageWritable()) {
            cacheFilePath = Environment.getExternalStorageDirectory() + CACHE_FILE;
        }
        return cacheFilePath;
    }

    /**
     * 判断文件存储状态是否可写
     *
     * @return true for yes
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted state counts as writable; a read-only mount returns false here but
        // true in isExternalStorageReadable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件存储状态是否可读
     *
     * @return true for yes
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 写文件内容给其文件末尾
     *
     * @param filePath File path
     * @param writeStr Content added
     */
    public static void writeSDFile(String filePath, String writeStr) {
        File file = new File(filePath);
        // getBytes encodes with the platform default charset.
        byte[] bytes = writeStr.getBytes();
        OutputStream out = null;
        try {
            // The true flag opens the file in append mode, so each call adds to the end and
            // creates the file if it is missing; the parent folder must already exist.
            out = new BufferedOutputStream(new FileOutputStream(file, true));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close runs even after a failed write, and a failure of close is printed as well.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
