/*
 * Downloads a URL over HttpURLConnection through TaskPool and reports progress, the full body or a
 * failure to an HttpCallback. FetchTask holds the request and does the work in run. UrlFetcher
 * wraps one task, acts as its callback, and stores the outcome in state, loadedBytes, totalLength
 * and responseBody for polling through its getters. The static helpers submit a task without
 * keeping it, using either the caller's callback or one that ignores everything.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import app.script.table.HttpCallback;

public final class UrlFetcher implements HttpCallback {

	static {
		// This setting applies to the whole process, so a 3xx reply is not followed and ends in
		// onError through the status check in run.
		HttpURLConnection.setFollowRedirects(false);
	}

	/**
	 * -3 before any callback, -2 while progress is being reported, -1 after an error, and 0 once
	 * responseBody holds the full reply.
	 */
	public int state = -3;
	public byte[] responseBody;
	public int loadedBytes;
	public int totalLength;
	public FetchTask task;

	public static class NoopCallback implements HttpCallback {
		public void onSuccess(byte[] data) {
		}

		public void onError() {
		}

		public void onProgress(int loaded, int total) {
		}
	}

	public static class FetchTask implements Runnable {
		public byte[] postBody;
		public boolean isPost;
		public String params;
		public String url;
		public HttpCallback callback;
		public HttpURLConnection connection;
		public InputStream input;

		/**
		 * Closes the connection first and then the stream, ignoring close errors. Each field is
		 * set to null, so a second call does nothing.
		 */
		public void disconnect() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
				input = null;
			}
		}

		public FetchTask(String url, HttpCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		public void configure(String params, boolean isPost) {
			this.params = params;
			this.isPost = isPost;
		}

		public void configurePost(String params, byte[] body) {
			this.params = params;
			this.postBody = body;
			this.isPost = true;
		}

		public void run() {
			// Params become the query string for a GET, and for a POST that has an explicit body.
			// A POST without a body sends them as the body instead. Example: path /a with params
			// x=1 becomes /a?x=1, and /a?y=2 becomes /a?y=2&x=1.
			if (((!isPost) || (postBody != null)) && (this.params != null)) {
				int pos = url.lastIndexOf("?");
				if (pos == -1) {
					url = url + "?" + this.params;
				} else {
					url = url + "&" + this.params;
				}
			}
			System.out.println("httpURL=" + url);
			try {
				URL httpUrl = new URL(url);
				connection = (HttpURLConnection) httpUrl.openConnection();
				connection.setRequestProperty("ContentType", "multipart/form-data");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setRequestProperty("Connection", "close");
				// A POST with neither params nor a body falls through to a plain GET.
				if ((isPost) && ((params != null) || (postBody != null))) {
					if (postBody == null) {
						postBody = params.getBytes("utf-8");
					}
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Length", String.valueOf(postBody.length));
					connection.connect();
					OutputStream os = connection.getOutputStream();
					os.write(postBody);
					os.close();
				} else {
					connection.setRequestMethod("GET");
					connection.connect();
				}
				int responseCode = connection.getResponseCode();
				System.out.println("responseCode=" + responseCode);
				// Any status other than 200, redirects included, becomes an exception so it takes
				// the onError path.
				if (responseCode != 200) {
					throw new RuntimeException();
				}
				int contentSize = connection.getContentLength();
				System.out.println("contentSize=" + contentSize);
				// An unknown length of -1 is reported to the callback as Integer.MAX_VALUE.
				if (contentSize == -1) {
					contentSize = Integer.MAX_VALUE;
				}
				callback.onProgress(0, contentSize);
				String contentEncoding = connection.getHeaderField("Content-Encoding");
				System.out.println("Content-Encoding=" + contentEncoding);
				// A gzip reply is decoded even though identity was requested. In that case
				// contentSize counts compressed bytes while offset counts decoded ones.
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					System.err.println("ready to process " + contentEncoding);
					this.input = new GZIPInputStream(connection.getInputStream());
				} else {
					this.input = connection.getInputStream();
				}
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				int size, offset = 0;
				while (true) {
					size = input.read(buffer);
					if (size == -1) {
						break;
					}
					offset += size;
					bos.write(buffer, 0, size);
					callback.onProgress(offset, contentSize);
				}
				// When the counted bytes differ from contentSize, as after an unknown length, one
				// last progress call reports completion as contentSize of contentSize.
				if (offset != contentSize) {
					callback.onProgress(contentSize, contentSize);
				}
				callback.onSuccess(bos.toByteArray());
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
				callback.onError();
			} finally {
				disconnect();
			}
		}
	}

	/**
	 * Only the task is built here. Nothing is fetched until submit or submitPost is called.
	 */
	public UrlFetcher(String url) {
		System.out.println("Create connect httpURL=" + url);
		this.task = new FetchTask(url, this);
	}

	/**
	 * Turns on system proxy lookup for the whole process, then returns the first proxy with an
	 * address that the default selector gives for url. A direct route, a malformed URL or any
	 * error yields null.
	 */
	public static Proxy findProxy(String url) {
		try {
			System.setProperty("java.net.useSystemProxies", "true");
			ProxySelector ps = ProxySelector.getDefault();
			List<Proxy> proxies = ps.select(new URI(url));
			for (int i = 0; i < proxies.size(); i++) {
				Proxy proxy = ((Proxy) proxies.get(i));
				if (proxy.address() != null) {
					return proxy;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The caller keeps no handle to the task, so this request cannot be cancelled.
	 */
	public static void fetch(String url, HttpCallback callback) {
		TaskPool.submit(new FetchTask(url, callback));
	}

	public static void fetchQuietly(String url) {
		NoopCallback callback = new NoopCallback();
		TaskPool.submit(new FetchTask(url, callback));
	}

	public void onSuccess(byte[] data) {
		this.responseBody = data;
		this.state = 0;
	}

	public void onError() {
		this.state = -1;
	}

	public void onProgress(int loaded, int total) {
		this.state = -2;
		this.loadedBytes = loaded;
		this.totalLength = total;
	}

	/**
	 * Closes whatever connection and stream the task currently holds.
	 */
	public void cancel() {
		task.disconnect();
	}

	public int getLoadedBytes() {
		return loadedBytes;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public int getState() {
		return state;
	}

	/**
	 * Reconfigures the single FetchTask and hands it to TaskPool. For a POST, params go in the
	 * body.
	 */
	public void submit(String params, boolean isPost) {
		System.out.println("args=" + params + " post=" + isPost);
		task.configure(params, isPost);
		TaskPool.submit(task);
	}

	/**
	 * Setting an explicit body makes the request a POST, and any params go into the query string.
	 */
	public void submitPost(String params, byte[] body) {
		task.configurePost(params, body);
		TaskPool.submit(task);
	}

}
