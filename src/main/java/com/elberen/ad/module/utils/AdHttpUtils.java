/*
 * Performs one blocking HTTP GET or POST and returns the whole response body and status code as an
 * AdHttpResponse. getUrlPostData form-encodes the request parameters, which are appended to the
 * URL as a query for GET or written as the body for POST. Headers are set before any body is
 * written, because opening the output stream connects and fixes the request. Every stream and the
 * connection are closed in the finally block, each in its own try, so one failed close does not
 * stop the others.
 */
package com.elberen.ad.module.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AdHttpUtils
{
	public static AdHttpResponse getUrlContents(final String urlString, final int connectTimeout, final int readTimeout, final HttpReqType requestType, final Map<String,String> requestData, final Map<String,String> headerData, final boolean ignoreSsl) throws Exception
	{
		InputStream is = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		StringBuilder output = null;
		AdHttpResponse res = null;
		OutputStreamWriter os = null;
		HttpURLConnection conn = null;
		// Only a non-empty map counts as data, so an empty map means no query string for GET and
		// no body for POST.
		boolean hasPostData = (requestData != null && requestData.size() > 0);
		try
		{
			final StringBuilder urlStr = new StringBuilder();
			urlStr.append(urlString);
			if (requestType == HttpReqType.GET && hasPostData)
			{
				urlStr.append("?");
				urlStr.append(getUrlPostData(requestData));
			}

			final URL url = new URL(urlStr.toString());
			conn = (HttpURLConnection)url.openConnection();
			// When SSL checks are turned off, accept any certificate and any host name
			if (ignoreSsl && conn instanceof HttpsURLConnection)
			{
				final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
					@Override
					public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					@Override
					public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						// do nothing.
					}
					@Override
					public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						// do nothing.
					}
				}
				};

				final SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(null, trustAllCerts, null);

				((HttpsURLConnection)conn).setSSLSocketFactory(ctx.getSocketFactory());
				((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String arg0, SSLSession arg1) {
						return true;
					}
				});
			}
			//set timeouts
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod(requestType.toString());

			// Add HTTP Header fields
			if (headerData != null)
			{
				for (Map.Entry<String, String> entry : headerData.entrySet())
				{
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// setDoOutput must come before getOutputStream, and writing the body connects, so all
			// header calls above must already be done.
			if (requestType == HttpReqType.POST && hasPostData)
			{
				conn.setDoOutput(true);
				os = new OutputStreamWriter(conn.getOutputStream());
				os.write(getUrlPostData(requestData));
				os.flush();
			}

			//Get InputStream from connection to read the response
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			// The body is always decoded as UTF-8, whatever charset the response declares.
			isr = new InputStreamReader(bis,"UTF-8");
			reader = new BufferedReader(isr);
			String input;
			output = new StringBuilder();
			//Write output into a buffer
			while ((input = reader.readLine()) != null)
			{
				// readLine strips line terminators, so each line gets '\n' back; a non-empty body
				// always ends in '\n', and CRLF endings become LF.
				output.append(input).append('\n');
			}
			res = new AdHttpResponse();
			res.content = output.toString();
			// The status is read only after the body has been read fully. If getInputStream
			// throws, as HttpURLConnection does for 4xx and 5xx statuses, the exception
			// propagates, so a normal return always carries a non-null response.
			res.responseCode = conn.getResponseCode();
		}
		finally
		{
			// Streams that were never opened are still null here, for example os on a GET, and the
			// resulting NullPointerException is swallowed.
			try
			{
				os.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				reader.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				isr.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				bis.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				is.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				// getErrorStream is null when no error body exists, and that case falls into the
				// empty catch.
				conn.getErrorStream().close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				conn.disconnect();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
		}
		return res;
	}

	/**
	 * Returns null for a null or empty map. Otherwise each key and value is form-encoded and every
	 * pair ends with '&', so {q="a b"} gives "q=a+b&".
	 */
	private static String getUrlPostData(Map<String,String> requestData) throws Exception
	{
		String res = null;
		if (requestData != null && requestData.size() > 0)
		{
			StringBuilder data = new StringBuilder();
			for (Map.Entry<String, String> entry : requestData.entrySet())
			{
				data.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
				data.append("=");
				data.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
				data.append("&");
			}
			res = data.toString();
		}

		return res;
	}

	/**
	 * Each constant's name is passed unchanged to setRequestMethod as the HTTP method.
	 */
	public enum HttpReqType { GET, POST }
}
