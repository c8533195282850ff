/*
 * Logging singleton that writes tagged messages to logcat, to a file under the external storage
 * log directory, or both. After init it is also the default uncaught exception handler. The static
 * i and e methods check two static switches: init sets both, and enableFile can change file output
 * later. The file writer is opened lazily by getWriter and filtered by the tag set. On an uncaught
 * exception it shows a toast, writes app and device details plus the stack trace to the file,
 * closes the file and renames it with a time suffix, then passes the exception on to the previous
 * handler or kills the process.
 */
package mellania.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

public class LogDog implements Thread.UncaughtExceptionHandler {
    public static String TAG = "mellania.Log";

    private Thread.UncaughtExceptionHandler _defaultHandler;
    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/log";
    private PrintWriter _writer = null;
    private String _pkgName;
    private PackageManager _pkgManager;
    /**
     * Filter for file output: when the set is empty every tag is written, otherwise only the
     * listed tags are.
     */
    private static HashSet<String> _tags = new HashSet<>();
    private String _fileName;

    private static boolean _adb;
    private static boolean _file;

    public static LogDog instance() { return _instance; }

    /**
     * Must run before file logging, because it sets the file name to "<package>.txt" and the
     * package details that dump reads.
     */
    public void init(String packageName, PackageManager manager, boolean adb, boolean file) {
        _adb = adb;
        _file = file;
        _pkgName = packageName;
        _pkgManager = manager;
        // The previous handler is saved before replacing it, so uncaughtException can chain to it.
        _defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        _fileName = _pkgName + ".txt";
    }
    public void enableFile(boolean enable) {
        _file = enable;
        if (_file) {
            Util.instance().showToast("LogDog to file");
        } else {
            Util.instance().showToast("LogDog disabled");
        }
    }

    public static void i(String tag, String msg) {
        if (_adb && msg != null) Log.i(tag, msg);
        // getWriter opens the file on first use. When storage is not mounted it returns null and
        // the message is written only to logcat, if logcat output is enabled.
        if (_file && _instance.getWriter() != null) {
            if (_tags.isEmpty() || _tags.contains(tag)) {
                _instance._writer.println(Util.instance().getTimeString() + " i:" + tag + ":" + msg);
                // Flushing after each line keeps the file complete if the process dies.
                _instance._writer.flush();
            }
        }
    }

    public static void e(String tag, String msg) {
        if (_adb && msg != null) Log.e(tag, msg);
        if (_file && _instance.getWriter() != null) {
            if (_tags.isEmpty() || _tags.contains(tag)) {
                _instance._writer.println(Util.instance().getTimeString() + " e:" + tag + ":" + msg);
                _instance._writer.flush();
            }
        }
    }

    public void close() {
        if (_writer != null) {
            _writer.close();
            // Clearing the field makes the next getWriter reopen the file.
            _writer = null;
        }
    }
    private LogDog() {
    }

    private static LogDog _instance = new LogDog();

    public PrintWriter getWriter() {
        if (_writer != null) return _writer;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.w(TAG, "sdcard unmounted,skip dump exception");
            return null;
        }

        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(PATH + "/" + _fileName);
        try {
            // FileWriter without append truncates, so each reopen starts the file empty.
            _writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        } catch (IOException ex) {
            Log.e(TAG, "Failed to open " + PATH + "/" + _fileName);
            _writer = null;
        }
        return _writer;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        new Thread() {
            @Override
            public void run() {
                // A Looper is required on this new thread for the toast to be created.
                Looper.prepare();
                Util.instance().showToast("Sorry for the trouble, dumping uncaught exeption to SD card");
            }
        }.start();
        try {
            dump(e);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to dump because " + ex.getMessage());
            ex.printStackTrace();
        }

        if (_defaultHandler != null) {
            _defaultHandler.uncaughtException(t, e);
        } else {
            try {
                // Without a previous handler, the process waits three seconds and then kills
                // itself.
                Thread.sleep(3000);
            } catch (InterruptedException ei) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void dump(Throwable e) throws IOException, PackageManager.NameNotFoundException {
        if (_instance.getWriter() == null) return;

        String date = Util.instance().getTimeString();
        _writer.println(date);
        // This can throw NameNotFoundException, which uncaughtException catches.
        PackageInfo pi = _pkgManager.getPackageInfo(_pkgName, PackageManager.GET_ACTIVITIES);
        _writer.print("App Version: ");
        _writer.print(pi.versionName);
        _writer.print('_');
        _writer.println(pi.versionCode);

        _writer.print("OS Version: ");
        _writer.print(Build.VERSION.RELEASE);
        _writer.print("_");
        _writer.println(Build.VERSION.SDK_INT);

        _writer.print("Vendor: ");
        _writer.println(Build.MANUFACTURER);
        _writer.print("Model: ");
        _writer.println(Build.MODEL);
        _writer.println();
        e.printStackTrace(_writer);
        _writer.flush();

        // Closing flushes and releases the file before the rename. Later logging opens a fresh
        // "<package>.txt".
        close();

        File file = new File(PATH + "/" + _fileName);
        // The crash file keeps the same base name plus the dump's time string, for example
        // "<package>.txt.<time>.txt".
        File dst = new File(PATH + "/" + _fileName + "." + date + ".txt");
        file.renameTo(dst);
    }
}
