package com.Solralor.SolralorUtils;

/**
 * AsyncToServer calls this on its own worker thread, not the main thread.
 */
public interface IServerCallback
{
	/**
	 * The server's reply text, or the error text when the request failed.
	 */
	void onServerCallback(String data);
}
