/*
 * Copies files and folder trees out of the APK assets into the filesystem, either inline or on a
 * worker thread. copyAssets recurses through asset folders and records its outcome in the shared
 * copied flag and lastErrorMessage. copyInBackground runs it on a new thread, then posts a message
 * to a main-looper Handler, which forwards the result to the registered CopyCallback. A separate
 * static copyFile copies one ordinary file.
 */
package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.game.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopier {
    /**
     * Outcome of the most recent copyAssets call. It is volatile so that a value written on the
     * worker thread is visible to other threads.
     */
    public volatile boolean copied;
    public Context context;
    public CopyCallback copyCallback;
    public Handler handler;
    /**
     * Message of the last exception caught in copyAssets. A later successful copy does not clear
     * it.
     */
    public String lastErrorMessage;

    public static AssetCopier instance;

    /**
     * Creates one shared instance on first use. The context from that first call is kept, and
     * contexts passed in later calls are ignored.
     */
    public static AssetCopier getInstance(Context context) {
        if (instance == null) {
            instance = new AssetCopier(context);
        }
        return instance;
    }

    public interface CopyCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    public AssetCopier(Context context) {
        // The Handler is bound to the main looper, so callbacks run on the UI thread. Message what
        // 1 means success; what 0 means error, with the message text in obj. If the callback is
        // null when the message arrives, the message is dropped, so setCallback only has to run
        // before delivery, not before copyInBackground.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (copyCallback == null) return;
                if (msg.what == 1) {
                    copyCallback.onSuccess();
                }
                if (msg.what == 0) {
                    // String.valueOf turns a null exception message into the text "null".
                    copyCallback.onError(String.valueOf(msg.obj));
                }
            }
        };
        this.context = context;
    }

    /**
     * An asset path that lists children is treated as a folder: the target folder is created and
     * each child is copied recursively. An empty listing is treated as a single file and streamed
     * in 1024-byte chunks. A missing asset throws on open, which ends with copied set to false.
     */
    public final void copyAssets(Context context, String assetPath, String targetPath) {
        try {
            File file = null;
            boolean ok = true;
            String[] paths = context.getAssets().list(assetPath);
            if (paths.length > 0) {
                file = new File(targetPath);
                if (!file.exists()) {
                    file.mkdirs();//创建文件夹
                }
                for (String path : paths) {
                    // The root asset path is the empty string. Joining it would give a leading
                    // separator, so children of the root use their bare name.
                    if (!assetPath.equals("")) {
                        copyAssets(context, assetPath + File.separator + path, targetPath + File.separator + path);
                    } else {
                        copyAssets(context, path, targetPath + File.separator + path);
                    }
                    ok = ok && copied;
                }
            } else {
                file = new File(targetPath);
                InputStream is = context.getAssets().open(assetPath);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
                is.close();
                fos.close();
            }
            // Every nested call rewrites this flag, so a directory folds in each child's outcome
            // and reports failure if any child failed.
            copied = ok;
            DebugLog.info("拷贝完成");
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorMessage = e.getMessage();
            copied = false;
        }
    }

    /**
     * Returns this so that setCallback can be chained after it. The result reaches the callback
     * asynchronously, after the copy thread finishes.
     */
    public AssetCopier copyInBackground(final String assetPath, final String targetPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyAssets(context, assetPath, targetPath);
                if (copied) {
                    handler.obtainMessage(1).sendToTarget();
                } else {
                    handler.obtainMessage(0, lastErrorMessage).sendToTarget();
                }
            }
        }).start();
        return this;
    }

    public void setCallback(CopyCallback callback) {
        this.copyCallback = callback;
    }

    /**
     * Returns false without copying when the source is missing, is not a regular file, or cannot
     * be read, and also on any I/O exception. An existing destination file is overwritten.
     */
    public static boolean copyFile(String src, String dest) {

        try {
            File source = new File(src);
            FileInputStream fis = null;
            FileOutputStream fos = null;

            if (!source.exists()) {
                return false;
            }
            if (!source.isFile()) {
                return false;
            }
            if (!source.canRead()) {
                return false;
            }

            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);

            int byteread = 0;
            byte[] buffer = new byte[1024];

            while ((byteread = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteread);
            }
            fis .close();
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
