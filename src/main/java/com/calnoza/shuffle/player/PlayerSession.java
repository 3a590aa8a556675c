/*
 * Keeps one shared TCP session to a server and turns its newline-delimited JSON lines into
 * messages for the connector's queue. connect closes any old connection, waits for the old reader
 * thread to end, opens a socket on port 6969 and starts a new thread running run. run reads lines
 * until a "quit" type, end of stream or a read error, then cleans up and marks the session
 * stopped. send writes one object per line, and closeConnections queues a "disconnected" message
 * carrying errorCode before closing the streams and socket.
 */
package com.calnoza.shuffle.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.json.JSONObject;

public class PlayerSession implements Runnable {
	public static final String TAG = PlayerSession.class.getCanonicalName();
	public static final String NEWLINE="\r\n";
	private PlayerConnector connector;
	private Socket s;
	private boolean continueRunner = true;
	private Thread runner;
	private BufferedReader br;
	private OutputStreamWriter os;
	private static PlayerSession instance = null;
	/**
	 * Written by run when the read loop ends and sent as "errorcode" in the disconnected message;
	 * a "quit" message leaves it unchanged.
	 */
	private int errorCode = 0;
	/**
	 * Set true only after run has finished its cleanup; getInstance treats a stopped session as
	 * replaceable.
	 */
	private boolean isStopped = false;

	private PlayerSession() {
		s = null;
		Log.d(TAG, "player session get instantiated");
	}
	public static boolean isInstantiated() {
		if (instance != null) {
			return true;
		}
		return false;
	}

	public static PlayerSession getInstance() {
		if (instance == null || instance.isStopped()) {
			instance = new PlayerSession();
		}
		else {
			Log.d(TAG, "getting existing playersession");
		}
		return instance;

	}

	/**
	 * br is set to null below, so a repeated call skips the disconnected message because the br
	 * check fails.
	 */
	public synchronized void closeConnections() {
		if (os!=null && br !=null) {
			try {
				JSONObject json = new JSONObject();
				json.put("type","disconnected");
				json.put("errorcode",""+errorCode);
				connector.addToQueue(json);
			}
			catch (Exception e) {
				Log.e(TAG,"error queuing message to js"+e.getMessage());
			}
		}
		if (os!= null) {
			try {
				os.close();
				Log.d(TAG,"outputstream closed");	
			}
			catch (IOException e) {
				Log.d(TAG,"error closing output stream");
			}
		}
		if (br != null) {
			try {
				br.close();
				Log.d(TAG,"streamreader closed closed");

			}
			catch (IOException e) {
				Log.d(TAG,"error closing stream reader");
			}
			br = null;
		}
		if (s!=null) {
			try {
				s.close();
				Log.d(TAG,"socket closed");
			}
			catch (IOException e) {
				Log.d(TAG,"Error closing socket");
			}
			s=null;
		}
	}
	/**
	 * Returns true only when the socket and both streams opened and the reader thread started.
	 * Closing first makes the old runner's blocked readLine fail or return null, so its loop can
	 * end.
	 */
	public synchronized boolean connect(String address) {
		boolean ret = false;
		closeConnections();
		try {
			// the previous runner ends before the new connection opens
			while (runner != null && runner.isAlive()) wait(100);
			// Reset only after the old runner has ended, because that runner writes
			// continueRunner=false and isStopped=true on its way out.
			continueRunner = true;
			isStopped = false;
			Log.d(TAG, "Player starting connection to address: " + address);
			s = SocketFactory.getDefault().createSocket(address,6969);
			br = new BufferedReader(new InputStreamReader(
					s.getInputStream()));
			os = new OutputStreamWriter(s.getOutputStream());
			Log.d(TAG,"Player connection opened");
			runner = new Thread(this);
			runner.start();
			ret = true;
		}
		catch (UnknownHostException e) {
			Log.e(TAG,"unknownhost. "+e.getMessage());
		}
		catch (IOException e) {
			Log.e(TAG,"ioexception. "+e.getMessage());
		}
		catch (Exception e) {
			Log.e(TAG,"unexpected exception. "+e.getMessage());
		}

		return ret;
	}
	public void run() {
		while(continueRunner) {
			String temp=null;
			try {
				// Blocks until a whole line arrives; the CRLF terminator is not part of the
				// returned text.
				temp=br.readLine();
			}
			catch (IOException e) {
				Log.d(TAG,"ioexception from readline");
				continueRunner = false;
				errorCode=1;
			}
			catch (Exception e) {
				temp=null;
				continueRunner = false;
				Log.d(TAG, "exception in readline. message:"+e.getMessage());
				errorCode=99;
			}
			// temp is still null after either catch above, so this branch runs then too and
			// errorCode ends as 2.
			if (temp==null) {
				continueRunner = false;
				Log.d(TAG,"temp is null, stopping...");
				errorCode=2;
			}
			else {
				Log.d(TAG, "received from stream: "+temp);
				try {
					// Each line must hold one complete JSON object; a line that fails to parse is
					// logged and skipped, and the loop goes on.
					JSONObject tempJson = new JSONObject(temp);
					if (connector != null) {
						connector.addToQueue(tempJson);
					}
					// A quit message is still forwarded to the connector before the loop stops.
					String tempStr = tempJson.optString("type");
					if (tempStr!=null && tempStr.equals("quit")) {
						Log.d(TAG, "quit received, stopping client");
						continueRunner = false;
					}
				}
				catch (Exception e) {
					Log.d(TAG, "Error: "+ e.getMessage());
				}
			}
		}
		Log.d(TAG,"stopping service");
		closeConnections();
		// Cleared only when this is still the shared session, so a newer one made by getInstance
		// is kept.
		if (instance == this) instance = null;
		isStopped = true;
	}
	public void onDestroy() {
		if (runner != null && runner.isAlive()) {
			Log.d(TAG,"stopping, ondestrouy called");
			continueRunner = false;
			runner.interrupt();
		}
	}
	/**
	 * Closing the socket makes the runner's blocked readLine fail, so that thread leaves its loop
	 * and runs its own cleanup.
	 */
	public synchronized void stop() {
		Log.d(TAG,"stopping service, stop called");
		continueRunner = false;
		closeConnections();
		instance = null;
	}
	public void addConnector(PlayerConnector connector) {
		this.connector = connector;
	}
	/**
	 * Each object goes out as one line ended by CRLF and is flushed at once; any failure,
	 * including a call before connect when os is null, is only logged.
	 */
	public synchronized void send(JSONObject objectToSend) {
		try {
			Log.d(TAG,"sending: "+objectToSend.toString());
			os.write(objectToSend.toString());
			os.write(NEWLINE);
			os.flush();
		}
		catch (Exception e) {
			Log.d(TAG,"failed sending to dealer. "+e.getMessage());
		}
	}

	/**
	 * Requires addConnector to have been called first.
	 */
	public void addToThroughQueue(JSONObject json) {
		connector.addToQueue(json);
	}

	public boolean isStopped() {
		return isStopped ;
	}

	public static void reset() {
		Log.d(TAG,"playersession gets reset");
		instance = null;
	}
}
