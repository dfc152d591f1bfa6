/*
 * Downloads one URL to a local file with Retrofit, over an OkHttp client limited to HTTP/1.1.
 * download prepares the target directory and path, then enqueues the request. ResponseCallback
 * takes the answer and starts a new thread that streams the body to disk through writeBody.
 * writeBody reports onStart, then onProgress for each chunk, then onFinish or onFailure. download
 * replaces the api and call fields, so call holds only the most recent request.
 */
package app.download;

import app.sdk.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.support.log.AppLogger;
import app.support.log.ResourceUtil;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

public class FileDownloader {
    /**
     * Timeouts in seconds, read only in the constructor, so changing them affects only instances
     * built afterwards.
     */
    public static int connectTimeout = 30;
    public static int readTimeout = 30;
    public static int writeTimeout = 30;
    public static String tag = "SdkInvoker";

    public OkHttpClient client;
    public Retrofit retrofit;
    public DownloadApi api;
    public Call call;

    public FileDownloader(String baseUrl) {
        client = (new OkHttpClient.Builder()).protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout((long)connectTimeout, TimeUnit.SECONDS)
                .readTimeout((long)readTimeout, TimeUnit.SECONDS)
                .writeTimeout((long)writeTimeout, TimeUnit.SECONDS).build();
        this.createRetrofit(baseUrl);
        this.api = (DownloadApi)this.createService(DownloadApi.class);
    }

    public Retrofit createRetrofit(String url) {
        AppLogger.logInfo(url);
        if (!url.endsWith("/")) url += "/";

        retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
        return retrofit;
    }

    public Object createService(Class<?> serviceClass) {
        return retrofit.create(serviceClass);
    }

    /**
     * Returns without calling the listener when the directory cannot be created. An existing file
     * at the target path is deleted before the request is made.
     */
    public void download(final String url, String fullPath, final DownloadListener listener) {
        if (!FileSaver.ensureDirectory(fullPath)) {
            AppLogger.logInfo(url + fullPath + "  文件路径创建失败");
            return;
        }

        int fi = url.lastIndexOf("/");
        String fileName = fi != -1 ? url.substring(fi) : url;
        final String filePath = ResourceUtil.joinPath(fullPath, fileName);
        AppLogger.logInfo("filePath:" + filePath);
        final File file = new File(filePath);
        if (file.exists()) {
            AppLogger.logInfo(fileName + " 已经存在");
            FileUtils.deleteRecursive(filePath);
        }
        AppLogger.logInfo("URL:" + url);

        api = (DownloadApi)createService(DownloadApi.class);
        call = api.downloadStream(url);
        call.enqueue(new ResponseCallback(this, listener, file));
    }

    /**
     * Carries the downloader, listener and target file from the Retrofit callback to the writer
     * thread.
     */
    private static class ResponseCallback implements Callback {
        private final DownloadListener listener;
        private final File file;
        private final FileDownloader downloader;

        public ResponseCallback(FileDownloader downloader, DownloadListener listener, File file) {
            this.downloader = downloader;
            this.listener = listener;
            this.file = file;
        }

        @Override
        public void onResponse(Call call, Response response) {
            AppLogger.logInfo("code:" + response.code() + " msg:" + response.message());
            // Retrofit leaves body null for non-2xx responses, so HTTP errors also end in
            // onFailure here.
            if (response.body() == null) {
                Log.e(FileDownloader.getTag(), "response.body() == null");
                this.listener.onFailure();
            }
            else {
                // Writing the body to disk happens off the callback thread
                Thread writeThread = new Thread(new ResponseWriter(this, response));
                writeThread.start();
            }

        }

        @Override
        public void onFailure(Call call, Throwable t) {
            this.listener.onFailure();
        }

        private static class ResponseWriter implements Runnable {
            private final Response response;
            private final ResponseCallback callback;

            public ResponseWriter(ResponseCallback callback, Response response) {
                this.callback = callback;
                this.response = response;
            }

            @Override
            public void run() {
                FileDownloader.saveResponse(this.callback.downloader, this.response, this.callback.file, this.callback.listener);
            }
        }
    }

    public static void saveResponse(FileDownloader downloader, Response response, File file, DownloadListener listener) {
        downloader.writeBody(response, file, listener);
    }

    /**
     * Runs on the writer thread, so every listener callback fires on that thread. totalSize comes
     * from contentLength, which OkHttp reports as -1 when the length is unknown, and it is passed
     * to onProgress unchanged.
     */
    public final void writeBody(Response response, File file, DownloadListener listener) {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        listener.onStart();

        try {
            inputStream =((ResponseBody)response.body()).byteStream();
            long totalSize = ((ResponseBody)response.body()).contentLength();
            fos = new FileOutputStream(file);

            byte[] buffer = new byte[4096];

            long progress = 0L;

            int length;
            // Progress is cumulative, with each read bringing at most 4096 bytes, e.g. a
            // 10000-byte body can report 4096, 8192 and then 10000.
            while((length = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                progress += (long)length;
                listener.onProgress(progress, totalSize);
            }

            // onFinish runs before the finally block closes the streams, so the listener works on
            // the file while the output stream is still open.
            listener.onFinish(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onFailure();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFailure();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public static String getTag() {
        return tag;
    }

}
