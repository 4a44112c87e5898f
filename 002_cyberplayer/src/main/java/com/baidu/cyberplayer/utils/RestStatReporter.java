/*
 * Sends player events as gzip-compressed JSON in HTTP POST requests on a background thread. Each
 * public report method picks an endpoint and optional extra fields. sendReport merges them with
 * the device, network and app snapshot from StatInfoManager and a timestamp, then postAsync queues
 * the body on a single-thread executor that calls post. Failures in building or sending are logged
 * and swallowed, so report callers never see an exception. The lazily created singleton owns the
 * executor shared by all reports.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class RestStatReporter {

	/**
	 * Created on the first getInstance call that passes a non-null context, and reused after that.
	 */
	private static RestStatReporter instance;
	private Context context;
	private ExecutorService executor = null;
	
	private RestStatReporter(Context ctx) {
		// Only the application context is kept, so the long-lived singleton does not hold on to a
		// passed-in Activity.
		context = ctx.getApplicationContext();
	}
	
	public static RestStatReporter getInstance(Context context) {
		// Before the first creation a null context yields null; once created, the argument is
		// ignored.
		if (instance == null) {
			if (context == null) {
				return null;
			}
			instance = new RestStatReporter(context);
		}
		return instance;
	}

	public void reportPlay(String videoUrl, JSONObject data) {
		String url = "https://stat-server.example:8888/v1/sdk-player/user/play";
		sendReport(url, videoUrl, data);
	}
	
	public void reportEnd(String videoUrl, JSONObject data) {
		String url = "https://stat-server.example:8888/v1/sdk-player/user/end";
		sendReport(url, videoUrl, data);
	}
	
	/**
	 * Pause sends no extra fields; a null data object skips the merge step in sendReport.
	 */
	public void reportPause(String videoUrl) {
		String url = "https://stat-server.example:8888/v1/sdk-player/user/pause";
		sendReport(url, videoUrl, null);
	}
	
	public void reportSeek(String videoUrl, JSONObject data) {
		String url = "https://stat-server.example:8888/v1/sdk-player/user/seek";
		sendReport(url, videoUrl, data);
	}
	
	/**
	 * The code and text become top-level keys "error" and "errorInfo" in the posted body.
	 */
	public void reportError(String videoUrl,int error,String errorInfo) {
		try {
			String url = "https://stat-server.example:8888/v1/sdk-player/core/error";
			JSONObject data = new JSONObject();
			data.put("error", error);
			data.put("errorInfo", errorInfo);

			sendReport(url, videoUrl, data);
		} catch (Exception e) {
			Log.d("StatRestClient", "" + e.getMessage());
		} 
	}
	
	public void reportCrash(String videoUrl, String info) {
		try {
			String url = "https://stat-server.example:8888/v1/sdk-player/core/crash";
			JSONObject data = new JSONObject();
			data.put("crashInfo", info);
			
			sendReport(url, videoUrl, data);
		} catch (Exception e) {
			Log.d("StatRestClient", "" + e.getMessage());
		}
	}
	
	/**
	 * A null videoUrl falls back to the URL last stored in StatInfoManager, which may itself be
	 * null. Keys from data are copied last, so a data key such as "time" or "videoUrl" replaces
	 * the base value.
	 */
	private void sendReport(final String url,String videoUrl, JSONObject data) {
		JSONObject content = new JSONObject();
		try {
			if(videoUrl == null) {
				videoUrl = StatInfoManager.getInstance(context).getCurrentVideoUrl();
			}
			
			content.put("info", StatInfoManager.getInstance(context).toJson());
			content.put("videoUrl", videoUrl);
			
			// Both fields get the same formatted value, so sendTime never differs from time here.
			String time = formatTime(new Date());
			content.put("time", time);
			content.put("sendTime", time);
			
			if(data != null) {
				Iterator<?> keys = data.keys();
		        while( keys.hasNext() ){
		            String key = (String)keys.next();
		            content.put(key, data.get(key));
		        }
			}
			
			final String body = content.toString();
			postAsync(url, body);
		} catch (Exception e) {
			Log.d("StatRestClient", "" + e.getMessage());
		}
	} 
	
	private void postAsync(final String url, final String body) {
		try {
			Runnable command = new Runnable() {
				@Override
				public void run() {
					try {
						post(url, body);
					} catch (Exception e) {
						// 忽略网络异常
						Log.d("StatRestClient", "" + e.getMessage());
					}
				}
			};
			// The executor is rebuilt if missing or shut down; with one thread, posts run one at a
			// time in submission order.
			if(executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
			executor.execute(command);
		} catch (Exception e) {
			Log.d("StatRestClient", "" + e.getMessage());
		}
	}

	/**
	 * The body goes out gzip-compressed, connect and read each time out after 30 seconds, and the
	 * response lines are joined without line breaks.
	 */
	public static String post(String url, String body) throws Exception {
		URL restServiceUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) restServiceUrl.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Encoding", "gzip");
		connection.setRequestProperty("Content-Type", "application/json");

		connection.connect();
		StringBuilder builder = new StringBuilder();
		BufferedWriter writer = null;
		BufferedReader reader = null;
		
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new GZIPOutputStream(connection.getOutputStream())));
			writer.write(body);
			// Closing the writer flushes the gzip trailer, so the full body is sent before the
			// response is read; the field is nulled so the error path does not close it again.
			writer.close();
			writer = null;

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			reader = null;
			connection.disconnect();
			
			Log.d("StatRestClient", "" + connection.getResponseCode());
			
			// Any status other than 200, including other 2xx codes, is turned into an IOException
			// for the caller.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http code =" + connection.getResponseCode());
			}
		} catch (IOException e) {
			// On an IOException the open streams are closed and the connection dropped before the
			// exception is rethrown.
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
			
			connection.disconnect();
			throw e;
		}
		return builder.toString();
	}

	/**
	 * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. The
	 * fixed GMT+8 zone means a moment at 00:00:00.000 UTC is written with the time 08:00:00.000.
	 */
	public String formatTime(Date date) {
		SimpleDateFormat simpleDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		simpleDate.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return simpleDate.format(date);
	}
	
}
