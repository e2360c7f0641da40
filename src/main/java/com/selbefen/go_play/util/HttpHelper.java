/*
 * Sends form-encoded POST requests and returns the response body as a string. postForm blocks on
 * the calling thread. requestAsync runs postForm on a new thread and passes the result back
 * through a Handler to the thread that called it, where the callback receives it. The static
 * lastResponse holds the most recently delivered result.
 */
package com.selbefen.go_play.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

	private static String lastResponse;
	
	public interface ResponseCallback {
		void responseBack(String response);
	}

	public static String requestAsync(final String url, final List<BasicNameValuePair> params,
			final ResponseCallback callback) {
		// The no-argument Handler binds to the calling thread's Looper, so requestAsync must be
		// called from a thread that has one, such as the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					lastResponse = (String) msg.obj;
					LogUtil.error("responseMessage----------" + lastResponse);
					// The response is null when postForm threw or got a status other than 200 or
					// 201.
					callback.responseBack(lastResponse);
				}
			}

		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = postForm(url, params);
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = response;
				handler.sendMessage(msg);
				
			}}).start();
		
		// This returns before the background request finishes, so the value comes from an earlier
		// delivered request, or is null if none has been delivered yet.
		return lastResponse;
	}
	
	public static String postForm(String url, List<BasicNameValuePair> params) {
		// 创建httppost

		HttpClient httpclient = new DefaultHttpClient();  
        HttpPost httppost = new HttpPost(url);  
        httppost.addHeader("Accept", "text"); 

        httppost.addHeader("Accept-Charset", "UTF-8");  
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		
			HttpResponse httpResponse = httpclient.execute(httppost);  

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			LogUtil.error("----响应状态码---->>:"+statusCode);
			// Only 200 and 201 return the body; any other status falls through to the null return.
			switch (statusCode) {
				case 200:
				case 201:
					String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					LogUtil.error("----响应内容---->>:"+response);
					return response;
			} 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs on every path, so each call's client is shut down after one request.
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}
	
}
