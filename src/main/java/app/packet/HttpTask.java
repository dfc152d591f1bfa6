/*
 * Performs one HTTP GET or POST on whatever thread runs it and reports through an HttpCallback.
 * The constructor picks a proxy with UrlFetcher.findProxy, setParams chooses the parameters and
 * the method, and run builds the URL, connects, requires status 200 and a Content-Length, reads
 * exactly that many bytes while reporting progress, and then calls onSuccess. Any exception along
 * the way ends in onError, and close always releases the connection and the stream afterwards.
 */
package app.packet;

import app.UrlFetcher;
import app.script.table.HttpCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpTask implements Runnable
{
    public Proxy proxy;
    public HttpURLConnection connection;
    public InputStream inputStream;
    public byte [] body;
    public HttpCallback callback;
    public String params;
    public boolean post;
    public String url;

    public HttpTask(String url,HttpCallback callback)
    {
        this.url = url;
        this.callback = callback;
        proxy = UrlFetcher.findProxy(url);
    }
    
    /**
     * Nulls each field after releasing it, so a second call does nothing.
     */
    public void close()
    {
    	if (null!=connection) 
    	{
    		connection.disconnect();
    		connection=null;
    	}
    	
    	if (null!=inputStream)
    	{
    		try
    		{
    			inputStream.close();
    		}catch(Exception ignored) {}
    		inputStream=null;
    	}
    }
    
    public void setParams(String params, boolean post) {
    	this.params = params;
    	this.post = post;
    }

    @Override
    public void run()
    {
		// Parameters go in the query string for a GET, or for a POST whose body was set in
		// advance, in which case that body is sent and the parameters ride on the URL. For
		// example, "/a" becomes "/a?x=1", while "/a?y=2" becomes "/a?y=2&x=1".
		if ((!post || null!=body) && (null!=params)) {
			if (url.lastIndexOf("?")==-1) 
				url += "?"+params; 
			else 
				url += "&"+params;
		}
    	System.out.println("run():"+url);
        try
        {
            if(null!=proxy) connection = (HttpURLConnection)new URL(url).openConnection(proxy);
            else connection = (HttpURLConnection)new URL(url).openConnection();
    		// setFollowRedirects is static, so it changes the default for every HttpURLConnection
    		// later created in the process, not only this one.
    		HttpURLConnection.setFollowRedirects(true);
    		connection.setRequestProperty("ContentType","multipart/form-data");
    		// Asks the server not to compress, so the Content-Length header matches the byte count
    		// the read loop below expects.
    		connection.setRequestProperty("Accept-Encoding", "identity");
    		// Connect and read each give up after 10 seconds, and the timeout exception is passed
    		// to onError.
    		connection.setConnectTimeout(10000);
    		connection.setReadTimeout(10000);
    		connection.setUseCaches(false);
            connection.setDoInput(true);
    		connection.setRequestProperty("Connection", "close");
    		if (post) { 
	    		// A POST with neither params nor body falls back to a plain GET.
	    		if( (null!=params) || (null!=body)) 
	            {
	    			// A preset body wins; otherwise the params string is UTF-8 encoded.
	    			// Content-Length then comes from that byte count, not from the string length.
	    			if (null==body) body = params.getBytes("utf-8");
	    			connection.setRequestMethod("POST");
	    			connection.setDoOutput(true);
	    			connection.setRequestProperty("Content-Length",String.valueOf(body.length));
	    			connection.connect();
	    			OutputStream os = connection.getOutputStream();
	    			os.write(body);
	    			os.close();
	            }
	    		else {    		      	
	    			connection.setRequestMethod("GET");
		            connection.connect();
	    		}
    		}
    		else {
    			connection.setRequestMethod("GET");
	            connection.connect();
    		}
            int responseCode = connection.getResponseCode();
            System.out.println("responseCode="+responseCode);
            // Any status other than 200 ends in onError through the catch below.
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new RuntimeException(String.format("Server responses an error:%d msg:%s",responseCode,connection.getResponseMessage()));
            }
            //get data size
            int size = connection.getContentLength();
            System.out.println("contentSize="+size);
            // A -1 length means the header is missing, which is reported as an error. A length of
            // 0 skips the read loop and succeeds with an empty array.
            if(size==-1) throw new RuntimeException("Cann't get Content-Length from headers");
            callback.onProgress(0, size);
            inputStream = connection.getInputStream();
            byte[] responseData = new byte[size];
            //fetch loop
            int recesize = 0;
            while(recesize<size)
            {
                // read may return fewer bytes than asked, so the offset advances by each count
                // until size bytes are in place. A -1 before that point throws, ending in onError.
                int readed = inputStream.read(responseData,recesize,size-recesize);
                if(readed>=0) {
                	recesize += readed;
                	callback.onProgress(recesize, size);
                }
                else throw new RuntimeException("Connection closed before Content-Length bytes were read");
            }
            callback.onSuccess(responseData);
        }catch (Exception e)
        {
            e.printStackTrace(System.out);
            callback.onError();
        }
        finally
        {
        	close();
        }
    }
}
