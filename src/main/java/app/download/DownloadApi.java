/*
 * Declares one Retrofit call that GETs a full URL and, because it is marked @Streaming, leaves the
 * body unbuffered for reading.
 */
package app.download;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The Retrofit service of FileDownloader: one file, streamed.
 */
public interface DownloadApi {
    @Streaming
    @GET
    Call<ResponseBody> downloadStream(@Url String url);
}
