/*
 * Downloads a single resource archive into baseDir/temp and unpacks it into the storage root.
 * start queues one URL and hands it to a FileDownloader. The listener takes its byte counts and
 * total straight from the download. When the download finishes, the archive is unpacked and
 * doneKey or failKey fires through the script bridge.
 */
package app.download;

import app.sdk.FileUtils;
import java.util.ArrayDeque;
import java.util.Queue;

import app.jsbridge.ScriptInterpreter;
import app.support.log.AppLogger;
import app.support.log.ResourceUtil;
import com.belvivo.kibistore.KibiApplication;

public class ResourceDownloader {
    /**
     * Shared by all instances; start sets it to the storage path and onFinish removes it from the
     * finished file's path.
     */
    public static String baseDir = "";
    public Queue pending;
    public String groupKey;

    public DownloadListener listener;

    public int downloadedBytes;

    public float totalSize;
    public float completedBytes;
    public String speedKey;
    public String sizeKey;
    public float ratio;
    public String doneKey;
    public String failKey;
    public FileDownloader downloader = null;

    public ResourceDownloader(String groupKey) {
        this.pending = new ArrayDeque();
        this.downloadedBytes = 0;
        this.totalSize = 0.0F;
        this.completedBytes = 0.0F;
        this.ratio = 0.0F;
        this.listener = new DownloadListener() {
            @Override
            public void onFinish(String localFile) {
                AppLogger.logInfo("onFinish:" + localFile);
                downloadedBytes = 0;
                // completedBytes is set equal to totalSize so the final update shows the full
                // size.
                completedBytes = totalSize;
                ResourceDownloader.this.updateProgress();

                String subPath = localFile.replace(ResourceDownloader.baseDir, "");
                boolean bSucc = unzipDone(ResourceDownloader.this, subPath);
                if(!bSucc) {
                    // Failure fires failKey; success fires doneKey directly, without going back
                    // through downloadNext.
                    this.onFailure();
                }else {
                    if(ResourceDownloader.this.doneKey != null) {
                        KibiApplication.appState.bridge.invokeCallback(ResourceDownloader.this.groupKey, doneKey);
                    }
                }

            }

            @Override
            public void onProgress(long progress, long total) {
                downloadedBytes = (int)progress;
                AppLogger.logInfo("下载进度:" + downloadedBytes);
                // Both values are replaced with the download's own counts, so totalSize is in
                // bytes and may be -1 when no length is known.
                totalSize = (float)total;
                completedBytes = (float)downloadedBytes;
                ResourceDownloader.this.updateProgress();
            }

            @Override
            public void onFailure() {
                AppLogger.logInfo("onFailure");
                if(failKey != null) {
                    KibiApplication.appState.bridge.invokeCallback(ResourceDownloader.this.groupKey, failKey);
                }
            }

            @Override
            public void onStart() {
                AppLogger.logInfo("onStart");
            }
        };

        this.groupKey = groupKey;
    }

    public static boolean unzipDone(ResourceDownloader obj, String subPath) {
        return obj.unzipFile(subPath);
    }


    public final void downloadNext() {
        if (pending.size() > 0) {
            String url = (String)pending.poll();
            String subPatch = ResourceUtil.joinPath(ResourceDownloader.baseDir, "temp/");
            this.downloader.download(url, subPatch, listener);

        } else {
            AppLogger.logInfo("补丁全部下载成功");
            if(this.doneKey != null) {
                KibiApplication.appState.bridge.invokeCallback(this.groupKey, doneKey);
            }
        }

    }

    /**
     * Clears baseDir/temp first. The progressKey argument is stored as speedKey and receives the
     * ratio. The speedKey argument is stored as sizeKey and receives the size text.
     */
    public void start(String baseUrl, String path, String progressKey, String speedKey, String doneKey, String failKey) {
        this.doneKey = doneKey;
        this.failKey = failKey;
        ResourceDownloader.baseDir = KibiApplication.storagePath;
        FileUtils.deleteRecursive(ResourceDownloader.baseDir + "/temp");
        this.speedKey = progressKey;
        this.sizeKey = speedKey;

            String url = ResourceUtil.joinPath(baseUrl, path);
            pending.add(url);

        if (this.downloader == null) {
            this.downloader = new FileDownloader(baseUrl);
        }
        downloadNext();
    }

    /**
     * Sizes are shown in kilobytes, e.g. 512000 of 1024000 bytes gives "500.00KB/1000.00KB" and a
     * ratio of 0.5.
     */
    public void updateProgress() {
        ScriptInterpreter vars = KibiApplication.appState.bridge.getInterpreter();
        if(sizeKey != null) {
            String fmtStr = String.format("资源大小：%.2fKB/%.2fKB"
                    , completedBytes / 1024.0f,
                    totalSize / 1024.0f);
            vars.invokeOnUi(this.groupKey, this.sizeKey, fmtStr);
        }

        if(speedKey != null) {
            ratio = completedBytes / totalSize;
            vars.invokeOnUi(this.groupKey, this.speedKey, ratio);
        }
    }

    /**
     * For example, subFile "/temp/pack.zip" splits into "", "temp" and "pack.zip", so the archive
     * is unpacked in baseDir + "/temp" and then into baseDir. Any exception gives false.
     */
    public final boolean unzipFile(String subFile) {
        try {
            // Unpacks into the first two path segments of the downloaded file
            boolean bSucc = FileUtils.unzipAndVerify(ResourceDownloader.baseDir + subFile
                    , ResourceDownloader.baseDir + subFile.split("/")[0] + "/" + subFile.split("/")[1]
                    , ResourceDownloader.baseDir
                    , true);
            downloadedBytes = 0;
            return bSucc;
        }
        catch (Exception e) {
            return false;
        }
    }
}
