/*
 * Builds one HTTP or HTTPS request to a fixed URL from accumulated parameters, headers and
 * cookies, sends it, and reads the response back. Callers fill the three maps, then call get, post
 * or postWithJSONBody (HTTPS, stored in conn) or getHTTP or postHTTP (plain, stored in connHTTP).
 * After that they read the status, body, headers or Set-Cookie values. Every sending method turns
 * off redirect following, so a 3xx status and its headers reach the caller unchanged.
 */
package com.jalnoMex.utils.internet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private HttpURLConnection connHTTP;
	private HttpsURLConnection conn;
	/**
	 * TreeMap keeps names sorted, so the query and cookie strings come out in key order, and a
	 * repeated name replaces the earlier value; e.g. adding b=2 then a=1 yields "a=1&b=2".
	 */
	private Map<String,String> params = new TreeMap<String,String>();
	private Map<String,String> headers = new TreeMap<String,String>();
	private Map<String,String> cookies = new TreeMap<String,String>();
	private String baseUrl;

	public Request(String baseUrl){
		this.baseUrl = baseUrl;
	}

	public void addParam(String name,String value){
		params.put(name, value);
	}

	public void addHeader(String name,String value){
		headers.put(name, value);
	}

	public void setCookie(String name,String value){
		cookies.put(name, value);
	}

	public void post()throws IOException{
		URL url = new URL(baseUrl);
		// baseUrl must be an https URL here, otherwise this cast throws ClassCastException.
		conn = (HttpsURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");

		// The Cookie header is only sent when at least one cookie was set.
		if(cookies.size() > 0)
			conn.setRequestProperty("Cookie", buildCookies(cookies));
		addHeaders();
		// All headers must be set before getOutputStream, which opens the connection; setting them
		// afterwards throws IllegalStateException.
		conn.setDoOutput(true);	
		OutputStream out = conn.getOutputStream();	
		try{
			// URLEncoder output is pure ASCII, so encoding the form body as ascii loses nothing.
			out.write(buildQuery(params).getBytes("ascii"));
			out.flush();
		}
		finally{
			out.close();
		}		
	}

	/**
	 * Sends the given text as the body; no Cookie header is added, and any Content-Type must come
	 * from addHeader.
	 */
	public void postWithJSONBody(String jsonparams)throws IOException{
		URL url = new URL(baseUrl);
		conn = (HttpsURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");

		addHeaders();

		conn.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		try {
			// writeBytes writes only the low byte of each char, so the text should stay within
			// single-byte characters.
			wr.writeBytes(jsonparams);
			wr.flush();
		} finally {
			wr.close();
		}
	}

	public void postHTTP()throws IOException{
		URL url = new URL(baseUrl);
		// This cast works for both http and https URLs, since the HTTPS connection type extends
		// HttpURLConnection.
		connHTTP = (HttpURLConnection) url.openConnection();
		connHTTP.setInstanceFollowRedirects(false);
		connHTTP.setRequestMethod("POST");

		if(cookies.size() > 0)
			connHTTP.setRequestProperty("Cookie", buildCookies(cookies));
		addHeadersHTTP();
		connHTTP.setDoOutput(true);	
		OutputStream out = connHTTP.getOutputStream();	
		try{
			out.write(buildQuery(params).getBytes("ascii"));
			out.flush();
		}
		finally{
			out.close();
		}		
	}

	public void getHTTP()throws IOException{
		URL url = new URL(baseUrl);
		connHTTP = (HttpURLConnection) url.openConnection();
		connHTTP.setInstanceFollowRedirects(false);
		connHTTP.setRequestMethod("GET");

		if(cookies.size() > 0)
			connHTTP.setRequestProperty("Cookie", buildCookies(cookies));
		addHeadersHTTP();
		// Only configures the request; it goes out when a reader first asks for the response, and
		// params are not sent, so any query must already be in baseUrl.
		connHTTP.setDoOutput(false);
	}

	public void get()throws IOException{
		URL url = new URL(baseUrl);
		conn = (HttpsURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("GET");

		if(cookies.size() > 0)
			conn.setRequestProperty("Cookie", buildCookies(cookies));
		addHeaders();
		conn.setDoOutput(false);
	}

	/**
	 * This and the readers below use the connection of the last get or post, HTTPS or HTTP.
	 */
	public int getResponseCode() throws IOException {
		return connection().getResponseCode();
	}

	private HttpURLConnection connection() {
		// Returns null when no get or post has run, so every reader needs one first.
		return conn != null ? conn : connHTTP;
	}

	private String buildQuery(Map<String,String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			// Example: {q="a b", x="&"} gives "q=a+b&x=%26".
			for (Map.Entry<String,String> entry : params.entrySet()) {
				if (sb.length() > 0)
					sb.append("&");

				sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this wrap exists only to satisfy the checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	private void addHeaders(){
		if(headers.size() == 0)
			return;

		// Runs after the Cookie header is set, so a "Cookie" entry in headers replaces the built
		// one.
		for (Map.Entry<String, String> entry : headers.entrySet())
			conn.setRequestProperty(entry.getKey(), entry.getValue());
	}

	private void addHeadersHTTP(){
		if(headers.size() == 0)
			return;

		for (Map.Entry<String, String> entry : headers.entrySet())
			connHTTP.setRequestProperty(entry.getKey(), entry.getValue());
	}

	private String buildCookies(Map<String, String> cookies) {
		// Names and values are joined unencoded; e.g. {sid=1, a=2} gives "a=2;sid=1".
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			if (sb.length() > 0)
				sb.append(";");
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * HttpURLConnection throws IOException here for error statuses such as 404.
	 */
	public String readText()throws IOException{
		InputStream inp = connection().getInputStream();
		try{
			byte[] d = new byte[4096];
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for(int sz = 0;(sz = inp.read(d)) != -1;)
				b.write(d, 0, sz);
			// The body is decoded once at the end, so a multibyte UTF-8 character split across
			// 4096-byte chunks stays intact.
			return b.toString("utf-8");
		}
		finally{
			inp.close();
		}
	}

	public JSONObject readJSON()throws IOException{
		try {
			return new JSONObject(readText());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public Map<String,String> getCookies(String name){
		Map<String,String> result = new TreeMap<String,String>();
		String key,field;
		int i = 0;
		// Walk all response headers until both key and value run out
		do{
			// On HttpURLConnection, index 0 is the status line with a null key, so the walk
			// continues past it.
			field = connection().getHeaderField(i);
			key = connection().getHeaderFieldKey(i);
			i++;

			if("Set-Cookie".equals(key)){
				// Only the part before the first ';' is kept and split at the first '=', so
				// "sid=a=b; Path=/" yields sid -> "a=b"; a repeated name keeps the last value.
				String[] parts = field.split(";");
				String[] cvalue= parts[0].split("=", 2);
				result.put(cvalue[0], cvalue[1]);
			}
		} while(!(field == null && key == null));
		return result;
	}

	public String getHeader(String name){
		String result = "";
		String key,field;
		int i = 0;
		do{
			field = connection().getHeaderField(i);
			key = connection().getHeaderFieldKey(i);
			i++;

			// The name match is case-sensitive; the last matching header wins, and "" is returned
			// when none match.
			if(name.equals(key)){
				result = field;
			}
		} while(!(field == null && key == null));
		return result;
	}

	public void close(){
	}
}
