/*
 * Downloads a list of patch archives one after another. Each one is checked by MD5, unpacked and
 * recorded as the last patch before the next is fetched. start builds a URL queue and a
 * name-to-info map from the JSON entries. downloadNext then hands one URL at a time to a shared
 * FileDownloader. The listener's onFinish verifies and unpacks the file, then calls downloadNext
 * again, so completion callbacks drive the whole chain. Progress, completion and failure go to the
 * script callbacks named by the keys given to start.
 */
package app.download;

import app.sdk.FileUtils;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import app.support.log.ExternalFileStore;
import app.support.log.AppLogger;
import app.support.log.ResourceUtil;
import app.jsbridge.ScriptInterpreter;
import com.belvivo.kibistore.KibiApplication;
import jsvalue.IntegerValue;
import jsvalue.JsonReader;

public class PatchDownloader {
    /**
     * Shared by all instances and overwritten by every start; onFinish removes it from the local
     * path to get a path relative to storage.
     */
    public static String baseDir = "";
    public Queue pending;
    public String groupKey;
    public String targetDir;
    public FileDownloader downloader;

    public DownloadListener listener;

    /**
     * Bytes received so far for the current file; reset to 0 once that file is handled.
     */
    public int downloadedBytes;

    /**
     * start sums totalSize in bytes and then converts it to megabytes; completedBytes stays in
     * bytes and is converted in updateProgress.
     */
    public float totalSize;
    public float completedBytes;
    public String progressKey;
    public String speedKey;
    public int fileCount;
    public int totalCount;
    public float progressRatio;
    public Map fileMap;
    public String doneKey;
    public String failKey;

    public PatchDownloader(String groupKey, String targetDir) {
        downloader = null;
        pending = new ArrayDeque();
        downloadedBytes = 0;
        totalSize = 0.0F;
        completedBytes = 0.0F;
        fileCount = 0;
        totalCount = 0;
        progressRatio = 0.0F;
        fileMap = new HashMap();
        listener = new DownloadListener() {
            @Override
            public void onFinish(String localFile) {
                AppLogger.logInfo("onFinish:" + localFile);
                // The last path segment is the fileMap key, e.g. ".../temp/12/12_3.zip" gives
                // "12_3.zip"; its entry holds name, md5 and size.
                String[] fileTokens = localFile.split("/");
                String fileName = fileTokens[fileTokens.length - 1];

                JsonReader info = (JsonReader) fileMap.get(fileName);

                String md5 = info.get(1).asString();
                int fileSize = info.get(2).asInt();

                // The size declared in the entry is added to completedBytes, not the number of
                // bytes actually received.
                completedBytes += fileSize;
                downloadedBytes = 0;
                PatchDownloader.this.updateProgress();
                String subPath = localFile.replace(baseDir, "");
                AppLogger.logInfo("unzip subPath:" + subPath);
                boolean bSucc = unzipPatch(PatchDownloader.this, subPath, md5);
                // A failed check or unpack fires failKey and does not call downloadNext, so the
                // patches still queued are not fetched.
                if(!bSucc) {
                    onFailure();
                }
                else {
                    // Patch file names are "<code>_<subCode>.zip"
                    String[] fileNameTokens = fileName.replace(".zip", "").split("_");
                    // e.g. "12_3.zip" gives code 12 and subCode 3.
                    int dbgCode = Integer.parseInt(fileNameTokens[0]);
                    int dbgSubCode = Integer.parseInt(fileNameTokens[1]);
                    recordLastPatch(PatchDownloader.this, dbgCode, dbgSubCode);

                    finishPatch(PatchDownloader.this);
                }

            }

            @Override
            public void onProgress(long progress, long total) {
                downloadedBytes = (int)progress;
                updateProgress();

            }

            @Override
            public void onFailure() {
                AppLogger.logInfo("onFailure");
                if(failKey != null) {
                    KibiApplication.appState.bridge.invokeCallback(PatchDownloader.this.groupKey, failKey);
                }
            }

            @Override
            public void onStart() {
                AppLogger.logInfo("onStart");
            }
        };
        this.groupKey = groupKey;
        this.targetDir = targetDir;
    }

    public static void finishPatch(PatchDownloader obj) {
        obj.downloadNext();
    }

    public static void recordLastPatch(PatchDownloader obj, int i, int j) {
        obj.saveLastPatch(i, j);
    }

    public static boolean unzipPatch(PatchDownloader obj, String subPath, String md5) {
        return obj.unzipFile(subPath, md5);
    }

    /**
     * fileCount is raised before the download, so the first file shows as 1 of N while it runs.
     * Each patch goes to targetDir/temp/<segment>/, where <segment> is the second-to-last URL
     * segment, e.g. ".../12/12_3.zip" gives targetDir + "/temp/12/". An empty queue fires doneKey
     * instead.
     */
    public final void downloadNext() {
        if (pending.size() > 0) {
            ++this.fileCount;
            String url = (String)pending.poll();
            String[] filenames = url.split("/");
            String subPatch = this.targetDir + "/temp/" + filenames[filenames.length - 2] + "/";
            AppLogger.logInfo("subPatch:" + subPatch);

            this.downloader.download(url, ResourceUtil.joinPath(baseDir, subPatch), this.listener);
        }else {
            AppLogger.logInfo("补丁全部下载成功");
            if(this.doneKey != null) {
                KibiApplication.appState.bridge.invokeCallback(this.groupKey, doneKey);
            }
        }

    }

    /**
     * Clears baseDir/targetDir/temp before queueing anything. For an entry named "12_3", the
     * queued URL is baseUrl joined with "12/12_3.zip" and fileMap gets the key "12_3.zip". The
     * FileDownloader is built once with the first baseUrl and reused by later calls to start.
     */
    public void start(String baseUrl, JsonReader vals, String progressKey, String speedKey, String doneKey, String failKey) {
        this.doneKey = doneKey;
        this.failKey = failKey;
        baseDir = KibiApplication.storagePath;
        String tempPath = ResourceUtil.joinPath(baseDir, this.targetDir);
        tempPath = ResourceUtil.joinPath(tempPath, "temp");
        FileUtils.deleteRecursive(tempPath);
        this.progressKey = progressKey;
        this.speedKey = speedKey;

        totalCount = vals.size();

        for(int i = 0; i < vals.size(); i++) {
            // Each entry holds name, md5 and size of one patch
            JsonReader patchInfo = vals.get(i).asReader();
            String patchName = patchInfo.get(0).asString();
            patchInfo.get(1).asString();
            int patchSize = patchInfo.get(2).asInt();

            totalSize += patchSize;

            String[] fileNameTokens = patchName.split("_");
            patchName += ".zip";
            fileMap.put(patchName, patchInfo);

            String subPath = fileNameTokens[0] + "/" + patchName;
            String url = ResourceUtil.joinPath(baseUrl, subPath);
            AppLogger.logInfo("patchUrl:" + url);
            pending.add(url);

        }

        // e.g. sizes of 1048576 and 2097152 bytes sum to 3145728, which gives 3.0 MB.
        totalSize = (totalSize / 1024.0f / 1024.0f);

        if (this.downloader == null) {
            this.downloader = new FileDownloader(baseUrl);
        }
        downloadNext();
    }

    /**
     * Sets the LastPatch and LastPatchChild script globals and stores [code, subCode] under a key
     * built from targetDir, e.g. "res/a" gives "plistres_a".
     */
    public final void saveLastPatch(int code, int subCode) {
        ScriptInterpreter.setGlobal("LastPatch", new IntegerValue(Integer.valueOf(code)));
        ScriptInterpreter.setGlobal("LastPatchChild", new IntegerValue(Integer.valueOf(subCode)));
        JsonReader saveVal = new JsonReader();
        saveVal.add(code);
        saveVal.add(subCode);
        String saveKey = "plist" + this.targetDir.replace("/", "_");
        ExternalFileStore.saveDefault(saveKey, saveVal);
    }

    /**
     * Adds the bytes of finished files to those of the current file and converts the sum to
     * megabytes. For example, 1048576 finished plus 524288 current gives 1.5 MB, which against a
     * 3.0 MB total is a ratio of 0.5.
     */
    public void updateProgress() {
        ScriptInterpreter vars = KibiApplication.appState.bridge.getInterpreter();
        float curProg = completedBytes + downloadedBytes;
        curProg /= 1024.0f * 1024.0f;
        if(speedKey != null) {
            String fmtStr = String.format("资源大小：%.2fMB/%.2fMB  资源数量： %d/%d"
                    , curProg,
                    totalSize,
                    fileCount, totalCount);

            vars.invokeOnUi(this.groupKey, this.speedKey, fmtStr);
        }

        if(progressKey != null) {
            progressRatio = curProg / totalSize;
            vars.invokeOnUi(this.groupKey, this.progressKey, progressRatio);
        }
    }

    /**
     * Returns false on an MD5 mismatch, compared without regard to case, before any unpacking is
     * done. Otherwise the archive is unpacked in its own directory and then into
     * baseDir/targetDir. Any exception gives false.
     */
    public final boolean unzipFile(String subFile, String md5) {
        try {
            String fullFile = ResourceUtil.joinPath(baseDir, subFile);
            String decompressPath = ResourceUtil.joinPath(baseDir, subFile.substring(0, subFile.lastIndexOf("/")));
            String destPath = ResourceUtil.joinPath(baseDir, this.targetDir);
            String resMd5 = FileUtils.fileMd5(fullFile);
            AppLogger.logInfo("filePath:" + fullFile);
            AppLogger.logInfo("decompressDir:" + decompressPath);
            AppLogger.logInfo("destDir:" + destPath);
            if (!resMd5.equalsIgnoreCase(md5)) {
                AppLogger.logInfo("md5 mismatch:" + resMd5 + " expected:" + md5);
                downloadedBytes = 0;
                return false;
            }

            boolean bSucc = FileUtils.unzipAndVerify(fullFile, decompressPath, destPath, true);
            downloadedBytes = 0;

            return bSucc;
        }
        catch (Exception e) {
            return false;
        }
    }
}
