/*
 * Launches a native executable as a child process, passing the config path as its only argument,
 * and waits for it to exit. While it waits, it drains the child's merged output and logs it in
 * debug mode. Progress is reported to a ProcessListener, and onStarted fires before the config
 * file is even checked. stopProcess may run on another thread. It shares a lock with the launch
 * step so that a stop requested before launch prevents the start. The stopped flag then suppresses
 * onStopped after a deliberate stop.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the native vpn client with the client.conf found in the cache directory.
 */
class NativeVpnThread extends Thread {
    private Context context;
    public NativeVpnThread(Context context) {
        this.context = context.getApplicationContext();
    }

    private Process process;
    private volatile boolean stopped;
    public interface ProcessListener{
        void onStarted();
        void onStopped();
        void onError(String error);
    }

    private ProcessListener listener;
    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener != null) listener.onStarted();
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        File configFile = new File(filePath);
        if(configFile.exists() == false) {
            if(listener != null) listener.onError("Failed to open client config file, thread abort");
        } else {
            try {
                // The parent of the files directory is the app's data directory, so data/files
                // yields data/lib.
                String libsDir = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
                String binName = libsDir + getBinaryName();
                ProcessBuilder processBuilder = new ProcessBuilder(binName, filePath);
                if(OpenVpnService.isDebug()) Log.v("openvpn", "cmd:" + binName + " " + filePath + ", libs:" + libsDir);
                // Appends to any inherited search path so the binary's shared libraries resolve,
                // e.g. "/system/lib" becomes "/system/lib:data/lib".
                String LD_LIBRARY_PATH = processBuilder.environment().get("LD_LIBRARY_PATH");
                if(LD_LIBRARY_PATH == null) LD_LIBRARY_PATH = libsDir;
                else LD_LIBRARY_PATH += (":" + libsDir);
                processBuilder.environment().put("LD_LIBRARY_PATH", LD_LIBRARY_PATH);
                // Merging stderr into stdout lets the single reader below drain both streams, so
                // the child cannot block on a full error pipe.
                processBuilder.redirectErrorStream(true);
                synchronized (this) {
                    // A stop that already happened returns without launching and without any
                    // listener callback.
                    if(stopped) return;
                    process = processBuilder.start();
                }
                // Closing stdin tells the child it will receive no input.
                process.getOutputStream().close();
                InputStream inputStream = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine returns null at end of stream, which happens once the child exits or is
                // destroyed by stopProcess.
                while ((line = reader.readLine()) != null) {
                    if(OpenVpnService.isDebug()) Log.v("Console", line);
                }
                reader.close();
                // the client ended on its own
                if(listener != null && !stopped) listener.onStopped();
            } catch (Throwable e) {
                e.printStackTrace();
                // Unlike the normal exit path, this path reports onStopped even after a deliberate
                // stop.
                if(listener != null) listener.onStopped();
            }
        }
    }

    public synchronized void stopProcess() {
        // Set before destroying so that run() neither launches a process nor reports onStopped
        // afterwards.
        stopped = true;
        try {
            if(process != null) {
                process.destroy();
                process = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String getBinaryName() {
        String binName;
        // Chooses the binary by API level: level 16 and above gets the first name. The leading
        // slash lets the result be appended directly to the library directory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            binName = "/libvpn5.so";
        } else binName = "/libvpn4.so";

        return binName;
    }
}
