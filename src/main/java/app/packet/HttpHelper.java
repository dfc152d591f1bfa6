/*
 * Holds the outcome of the most recent HTTP request in static fields that callers poll through the
 * synchronized getters. request resets the fields, then submits an HttpTask to TaskPool whose
 * callback writes into them: status -2 with progress and total while bytes arrive, -1 on failure,
 * and 0 with the body once it has all been read. Only one result is held, so each new request
 * overwrites the previous one.
 */
package app.packet;

import app.TaskPool;
import app.script.table.HttpCallback;

public abstract class HttpHelper
{
    public static int status = -3;
    public static byte[] data;
    public static int progress = 0;
    public static int total = 0;

    public static synchronized int getStatus()
    {
        return status;
    }

    public static synchronized byte[] getData()
    {
        return data;
    }

    public static synchronized int getProgress()
    {
        return progress;
    }
    
    public static void setProgress(int val) {
    	progress = val; 
    }
    
    public static synchronized int getTotal()
    {
        return total;
    }

    public static void setStatus(int val)
    {
        status = val;
    }

    public static void setData(byte[] data)
    {
        HttpHelper.data = data;
    }

    public static void setTotal(int val)
    {
        HttpHelper.total = val;
    }
    
    /**
     * Returns as soon as the task is submitted, so callers must poll getStatus until it moves past
     * -3 (not started) and -2 (downloading).
     */
    public static synchronized void request(String url,String params,boolean post)
    {
        status = -3;
        data = null;
        progress = 0;
        total = 0;
        HttpCallback callback = new HttpCallback()
    	{
			@Override
			public void onError() {
				setStatus(-1);
			}

			@Override
			public void onProgress(int prog, int total) {
				setStatus(-2);
                setProgress(prog);
                setTotal(total);				
			}

			@Override
			public void onSuccess(byte[] data) {
	            setData(data);
	            // Sets progress to the body length, so after a success progress equals the total
	            // reported by the last onProgress call.
	            setProgress(data.length);
	            setStatus(0);
			}
    	};
        HttpTask task = new HttpTask(url,callback);
        task.setParams(params, post);
        TaskPool.submit(task);
    }

}
