/*
 * Accepts client connections on TCP port 6969 and wraps each accepted socket in a
 * DealerSidePlayer, whose constructor starts its own reader thread. start reopens the server
 * socket, announces the dealer through ZeroConfHandler and restarts the accept thread. stop
 * withdraws the announcement, closes the socket to break the blocking accept, and waits for the
 * thread to end.
 */
package com.calnoza.shuffle.dealer;

import android.util.Log;

import com.calnoza.shuffle.common.ZeroConfHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DealerSocketListener implements Runnable {
	public static final String TAG = "com.calnoza.shuffle.dealer.DealerSocketListener";
	private ServerSocket serverSocket;
	private Thread runner;
	private NativeDealerSession session;

	private boolean continueRunner = true;
	private ZeroConfHandler zhandler = null;
	private String instanceName;

	public DealerSocketListener(String instanceName, InetAddress bindAddress) {
		this.instanceName = instanceName;
		zhandler = new ZeroConfHandler(bindAddress);
	}

	public void setSession(NativeDealerSession session) {
		this.session = session;
	}

	/**
	 * Closes any previous server socket first so the port can be bound again, and joins an older
	 * accept thread before starting a new one. IOExceptions are rethrown to the caller, while
	 * other exceptions are only logged.
	 */
	synchronized public void start() throws IOException {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			Log.d(TAG, "start opening server socket");
			serverSocket = new ServerSocket(6969);
			Log.d(TAG,
					"socket bound to "
							+ serverSocket.getInetAddress().getHostAddress());
			Log.d(TAG, "done opening server socket");
			zhandler.registerDealer(instanceName);
			if (runner != null) {
				if (runner.isAlive()) {
					runner.interrupt();
					try {
						runner.join();
					} catch (Exception e) {
					}
				}
			} // threadin varmistus
			continueRunner = true;
			runner = new Thread(this);
			runner.start(); // ja käynnistys.
		} catch (IOException e) {
			Log.e(TAG,
					"ioexception when starting dealer. message: "
							+ e.getMessage());
			throw e;
		} catch (Exception e) {
			Log.e(TAG,
					"exception when starting dealer. message: "
							+ e.getMessage());
		} finally {
			Log.d(TAG, "dealer socketlistener start exits");
		}
	}

	/**
	 * continueRunner is cleared before the socket closes, so the exception that close raises in
	 * accept ends the loop rather than retrying.
	 */
	synchronized public void stop() {
		continueRunner = false;
		try {
			if (zhandler != null) zhandler.unRegisterDealer();
			zhandler = null;
			Log.d(TAG, "start closin serversocket");
			if (serverSocket != null) serverSocket.close();
			Log.d(TAG, "serversocket closed");
		} catch (IOException e) {
			Log.d(TAG, "Error closing socket");
		}
		if (runner != null) {
			runner.interrupt();
			try {
				runner.join(); // the port is free once the thread has left accept
			} catch (InterruptedException e) {
				Log.d(TAG, "interrupted while stopping");
			}
		}
	}

	@Override
	public void run() {
		// The loop ends on the first IOException, and that is also how stop breaks a blocked
		// accept. No reference to the player is kept here, because its constructor starts its
		// thread.
		while (continueRunner) {
			try {
				Socket s = serverSocket.accept();
				Log.d(TAG,
						"Client connected from "
								+ s.getInetAddress().toString());
				new DealerSidePlayer(s);
			} catch (IOException e) {
				Log.d(TAG, "IO-exception in socket listener");
				continueRunner = false;
			}
		}
		Log.d(TAG, "Socket listener thread exits");
	}
}
