/*
 * Sends Graph API requests and returns each response body as text, one line-separator-terminated
 * line at a time. The three public wrappers delegate to FBGet, FBPost and FBDelete. Each of these
 * builds its URI by plain string concatenation of a base, a caller path and the access token, so
 * callers must supply any '?' or '&' the query needs. The only shared state is the token and
 * server fixed at construction; nothing else is kept between calls.
 */
package com.torvenia.facebook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Thin HTTP wrapper. Every call opens a new DefaultHttpClient, shut down once the body is read, and
 * returns the response body as text, or null when the URI is malformed or I/O fails.
 */
public class FacebookRequest {
	private String access_token = null;
	private String server = null;

	public FacebookRequest(String accessToken, String server) {
		access_token = accessToken;
		this.server = server;
	}

	public String getData(final String params) {
		return FBGet(params);
	}

	public String postData(String method, final List<NameValuePair> params) {
		return FBPost(method, params);
	}

	public String deleteData(String params) {
		return FBDelete(params);
	}

	public String FBGet(final String params) {
		String result = null;
		BufferedReader rd = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();

			request.setURI(new URI(server + params + "&access_token=" + access_token));
			HttpResponse response = client.execute(request);
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// readLine strips "\n" and "\r\n", so every line, including the last, is rejoined with
			// the platform separator and the result always ends with one.
			String NL = System.getProperty("line.separator");
			while ((line = rd.readLine()) != null) {
				sb.append(line + NL);
			}
			// This close covers the success path. The finally block closes again on every path,
			// and a second close of a BufferedReader has no effect.
			rd.close();
			client.getConnectionManager().shutdown();
			result = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Still null if any exception was caught above.
		return result;
	}

	public String FBPost(String method, final List<NameValuePair> params) {
		BufferedReader rd = null;
		try {
			HttpClient client = new DefaultHttpClient();
			// Unlike FBGet, no separator is added before "access_token=", so method must end with
			// one. FacebookShare passes "me/links&".
			HttpPost request = new HttpPost(new URI(server + method + "access_token=" + access_token));
			// The parameters become an application/x-www-form-urlencoded body. The constructor's
			// UnsupportedEncodingException is an IOException, so it is caught below.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params);
			request.setEntity(formEntity);
			HttpResponse response = client.execute(request);
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = rd.readLine()) != null) {
				sb.append(line + NL);
			}
			rd.close();
			client.getConnectionManager().shutdown();
			// Returning from inside try still runs the finally block before the caller gets the
			// text.
			return sb.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after one of the catches above.
		return null;
	}

	public String FBDelete(final String method) {
		BufferedReader rd = null;
		try {
			HttpClient client = new DefaultHttpClient();
			// The base is a fixed Graph URL, so the server field has no effect here. As in FBPost,
			// method must end with its own separator.
			HttpPost request = new HttpPost(new URI("https://graph.facebook.com/" + method + "access_token=" + access_token));
			// Deletion is sent as a POST carrying method=delete
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("method", "delete"));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(formEntity);
			HttpResponse response = client.execute(request);
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = rd.readLine()) != null) {
				sb.append(line + NL);
			}
			rd.close();
			client.getConnectionManager().shutdown();
			return sb.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
