/*
 * Each instance sends one form-encoded POST on its own thread and makes one callback call, with
 * either the response body or the exception text. The callback runs on this worker thread, not the
 * caller's, so any UI work must be handed back from there. Call start(), not run(), to get the
 * background thread.
 */
package com.Solralor.SolralorUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts an already joined form ("a=1&b=2") to the game server on its own thread and hands the
 * reply text to the callback; a failure hands on the error text.
 */
public class AsyncToServer extends Thread
{
	private final String url;
	private final String params;
	private final IServerCallback callback;

	public AsyncToServer(String url, String params, IServerCallback callback)
	{
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		String reply;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			// For codes of 400 and above the body is on the error stream, because getInputStream
			// would throw. getErrorStream can return null, and the loop below then reads that as
			// an empty body.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (in != null && (count = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, count);
			}
			connection.disconnect();
			reply = body.toString("UTF-8");
		}
		catch (Exception e)
		{
			reply = e.toString();
		}
		callback.onServerCallback(reply);
	}
}
