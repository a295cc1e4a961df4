/*
 * Fetches a text response from a server URL over HTTP and stores each body in CacheService under
 * its URL. When the request throws, it returns the cached copy for that URL instead.
 * getJsonDataString reads the body, strips control characters and returns null for an empty
 * result; getJsonData parses that text into a Gson map. Both connectNetwork overloads build the
 * URL from Contants.SERVER_BASEURL and fetch on a new thread. They then post the result to a
 * Handler, which calls the callback or, on null, broadcasts CONNECT_ERROR.
 */
package com.weldenia.util.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.weldenia.gq.db.CacheService;
import com.weldenia.util.Contants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class ManagerHttp {
	/**
	 * Collapses an empty body or a map with no entries to null, so callers receive either null or
	 * a map with at least one entry.
	 */
	public Map<?, ?> getJsonData(String httpurl,Context context) throws ClientProtocolException, IOException{
		Map<?, ?> map = null;
		String jsonstr=getJsonDataString(httpurl,context);
		if (jsonstr !=null && jsonstr.length()>0) {
			map = parseData(string2Json(jsonstr));
		}
		if (map == null || map.size() <= 0) {
			map = null;
		}
		return map;
	}
	/**
	 * Uses 30-second connect and read timeouts; any exception during the request is logged and
	 * replaced by the cached body for the same URL.
	 */
	public String getJsonDataString(String httpurl,Context context) throws ClientProtocolException, IOException{
		String jsonstr="";
		Log.v("gqTAG", "httpurl>"+httpurl);
		URL url = new URL(httpurl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStreamReader in = null;
		BufferedReader buffer = null;
		try {
		    urlConn.setConnectTimeout(30 * 1000);
		    urlConn.setRequestProperty("Charset", "UTF-8");
		    urlConn.setReadTimeout(30 * 1000);
		    
		   in = new InputStreamReader(	urlConn.getInputStream());
		    buffer = new BufferedReader(in);
		    String inputLine = null;
			
			// readLine drops line terminators, so the lines "{\"a\":" and "1}" join into
			// "{\"a\":1}".
			while (((inputLine = buffer.readLine()) != null)) {
				jsonstr += inputLine;
			}			
			in.close();
			if (jsonstr!=null) {
				CacheService cacheService=CacheService.getInstance(context);
				// Caches the raw joined body, before control characters are stripped, keyed by the
				// full URL including its query.
				cacheService.cache(httpurl, jsonstr);
			}
		} catch (Exception e) {
			Log.e("gqTAG", e.getMessage(), e);
			// Fall back to the cached response for this URL
			CacheService cacheService=CacheService.getInstance(context);
			jsonstr=cacheService.qryCache(httpurl);
		}finally{
			urlConn.disconnect();
		}
		
		// An empty string, from an empty body or an empty cache entry, is returned as null, which
		// the callers treat as failure.
		if (jsonstr .length()>0) {
			jsonstr = string2Json(jsonstr);
			
		}else {
			jsonstr=null;
		}
		return jsonstr;
	}
	
	
	
	public boolean checkNetwork(){
		return true;
	}
	
	
	public interface ManagerHttpCallBack{
		public void getJsonData(Object jsonObj);
		public void getJsonErrorData(Object errObj);
	}
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, and the callback runs on that thread rather than on the worker.
	 */
	public void connectNetwork(final Context context,final String paramString ,final ManagerHttpCallBack callback){
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.v("gqTAG", "msg--->>>");
				// A null result first broadcasts CONNECT_ERROR, then reports the error to the
				// callback.
				if (msg.obj != null) {
					callback.getJsonData(msg.obj);
				} else {
					Intent intent = new Intent(Contants.CONNECT_ERROR);
					context.sendBroadcast(intent);
					callback.getJsonErrorData(null);
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Both a null map and any exception end in a null message, so every failure
					// reaches the error branch of the Handler.
					Map<?, ?> map = getJsonData(getUrl(paramString),context);
					handler.sendMessage(handler.obtainMessage(0, map));
				} catch (Exception e) {
					Log.e("gqTAG", e.getMessage(), e);
					handler.sendMessage(handler.obtainMessage(0, null));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Delivers the cleaned response string rather than a parsed map; a null string from an empty
	 * body takes the error path.
	 */
	public void connectNetwork(final Context context,final boolean noMap,final String paramString ,final ManagerHttpCallBack callback){
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					callback.getJsonData(msg.obj);
				} else {
					Intent intent = new Intent(Contants.CONNECT_ERROR);
					context.sendBroadcast(intent);
					callback.getJsonErrorData(null);
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
					try {
						String url=getUrl(paramString);
						String content=getJsonDataString(url,context);
						handler.sendMessage(handler.obtainMessage(0, content));
					} catch (Exception e) {
						Log.e("gqTAG", e.getMessage(), e);
						handler.sendMessage(handler.obtainMessage(0, null));
					}
	     	}
		};
		thread.start();
	}
	
	
	private Map<?, ?> parseData(String data) {
		GsonBuilder gb = new GsonBuilder();
		Gson g = gb.create();
		// Parsing into untyped Object values makes Gson return JSON numbers as Double, nested
		// objects as maps and arrays as lists.
		Map<?, ?> map = g.fromJson(data, new TypeToken<Map<?, ?>>() {
		}.getType());
		return map;
	}

	private String getUrl(String param) {
		// For example, the param "id=5" yields SERVER_BASEURL followed by "?id=5"; quotes or
		// braces in the base URL are treated as MessageFormat syntax.
		return MessageFormat.format(Contants.SERVER_BASEURL + "?{0}", param);
	}
	
	// Removes backspace, tab, newline, form feed and carriage return characters
	private String string2Json(String s) {
		StringBuffer sb = new StringBuffer();
		// Copies every other character unchanged, so "a\tb\r\n" becomes "ab".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\b':
				sb.append("");
				break;
			case '\f':
				sb.append("");
				break;
			case '\n':
				sb.append("");
				break;
			case '\r':
				sb.append("");
				break;
			case '\t':
				sb.append("");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
