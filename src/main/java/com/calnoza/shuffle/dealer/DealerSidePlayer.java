/*
 * Represents one remote player on the dealer side. A dedicated thread reads newline-terminated
 * JSON messages from the player's socket, and replies go back as JSON over the same connection.
 * Each complete line goes to processJson, which handles login, relogin, fold and quit. It updates
 * local state, notifies NativeDealerSession and queues events through
 * DealerConnector.addToThroughQueue. The dealer calls the synchronized send methods to push hand
 * cards, winner notices and quit messages. stop and errorStop share the stopped flag, so teardown
 * runs once until setSocket clears it to let the player reconnect.
 */
package com.calnoza.shuffle.dealer;

import android.util.Log;

import com.calnoza.shuffle.common.Card;
import com.calnoza.shuffle.common.Player;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerSidePlayer extends Player implements Runnable {

	/**
	 * Every message in both directions ends with this carriage-return line-feed pair, and run
	 * splits incoming text on it.
	 */
	public static final String NEWLINE = "\r\n";
	private boolean isFolded = false;
	private boolean stopped = false;
	/**
	 * When true, stop also queues a playerquit event for the dealer; the failed-login path clears
	 * it so a rejected nickname produces no quit event.
	 */
	public boolean removeAtStop = true;
	/**
	 * Set by either sendHandCards overload and never cleared in this class.
	 */
	private boolean cardsSent = false;
	/**
	 * Cleared by run when its loop ends; setSocket only rebinds while it is false.
	 */
	private boolean isConnected = true;
	private boolean isDealer = false;
	/**
	 * The last dealt cards, kept so sendHandCards() can resend them after a reconnect and copy can
	 * transfer them.
	 */
	private Card card1, card2;
	public static final String TAG = "com.calnoza.shuffle.dealer.DealerSidePlayer";

	/**
	 * Created lazily on the first login or relogin and sent to the client; it survives setSocket.
	 */
	private String sessionId;

	private Socket socket;
	private InputStreamReader reader;
	private BufferedWriter bwriter;
	private Thread runner;
	/**
	 * Loop flag for run; cleared by stop, by a quit message and by read or parse errors.
	 */
	private boolean continuePlayer;

	/**
	 * Input is decoded as UTF-8, while the writer uses the platform default charset. The reader
	 * thread starts at once, so the object serves the client as soon as it is constructed. A
	 * failure opening the streams is only logged.
	 */
	public DealerSidePlayer(Socket s) {
		socket = s;
		try {
			reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			bwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		} catch (IOException e) {
			Log.d(TAG, "PERSE " + e.getMessage());
		}
		runner = new Thread(this);
		continuePlayer = true;
		runner.start();
	}

	/**
	 * Reattaches a dropped player to a new socket and is ignored while still connected. It waits
	 * up to one second for the old reader thread to end before starting a fresh one, so that
	 * normally only one thread reads for this player.
	 */
	public void setSocket(Socket s) {
		if (!isConnected) {
			stopped = false;
			socket = s;
			try {
				reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
				bwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			} catch (IOException e) {
				Log.d(TAG, "PERSE " + e.getMessage());
			}
			if (runner != null) {
				if (runner.isAlive()) {
					try {
						runner.join(1000);
					} catch (InterruptedException e) {
						Log.d(TAG, "dealersideplayer interrupted while setting socket");
					}
				}
			}
			isConnected = true;
			runner = new Thread(this);
			continuePlayer = true;
			runner.start();
		}
	}

	public synchronized void sendWinnerInfo() {
		try {
			JSONObject temp = new JSONObject();
			temp.put("type", "winner");
			send(temp);
		} catch (Exception e) {
			Log.d(TAG, "Error while sending card to client. " + e.getMessage());
		}
	}
	
	/**
	 * Stores the new cards and clears the fold flag for the new hand, then sends both cards as a
	 * two-element "playercards" array.
	 */
	public synchronized void sendHandCards(Card card1, Card card2) {
		cardsSent = true;
		this.isFolded = false;
		this.card1 = card1;
		this.card2 = card2;
		try {
			JSONObject temp = new JSONObject();
			temp.put("type", "playercards");
			JSONArray tempCards = new JSONArray();
			tempCards.put(card1.getJsonObject());
			tempCards.put(card2.getJsonObject());
			temp.put("playercards", tempCards);
			send(temp);
		} catch (Exception e) {
			Log.d(TAG, "Error while sending card to client. " + e.getMessage());
		}
	}

	/**
	 * Resends the stored cards; if none are stored, the failing access is caught and only logged.
	 */
	public synchronized void sendHandCards() {
		cardsSent = true;
		try {
			JSONObject temp = new JSONObject();
			temp.put("type", "playercards");
			JSONArray tempCards = new JSONArray();
			tempCards.put(card1.getJsonObject());
			tempCards.put(card2.getJsonObject());
			temp.put("playercards", tempCards);
			Log.d(TAG, "card1 suit: " + card1.getSuit() + " value: " + card1.getValue());
			Log.d(TAG, "card2 suit: " + card2.getSuit() + " value: " + card2.getValue());
			send(temp);
		} catch (Exception e) {
			Log.d(TAG, "Error while sending card to client. " + e.getMessage());
		}
	}

	public void showDown(Card[] tableCards) {
	}

	/**
	 * Teardown for a connection lost on the client side. It tells the dealer the player quit but
	 * sends nothing to the client, and it neither interrupts nor joins the runner, because run
	 * itself calls it on the way out.
	 */
	public synchronized void errorStop() {
		if (!isStopped()) {
			setStopped(true);
			try {
				JSONObject temp = new JSONObject();
				temp.put("type", "playerquit");
				temp.put("nickname", nickName);
				DealerConnector.addToThroughQueue(temp);
				Log.d(TAG, "playerquit to send: " + temp.toString());
			} catch (Exception e) {
				Log.d(TAG, "error sending info to dealer." + e.getMessage());
			}
			try {
				bwriter.close();
				Log.d(TAG, "streamwriter closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing writer");
			}
			try {
				Log.d(TAG, "closing streamwriter");
				reader.close();
				Log.d(TAG, "streamwriter closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing reader");
			}
			try {
				Log.d(TAG, "starting closing socket");
				socket.close();
				Log.d(TAG, "socket closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing socket");
			}

		}
	}

	/**
	 * Orderly shutdown: it optionally queues playerquit, sends "quit" to the client, then closes
	 * the writer, the reader and the socket. Closing the socket unblocks a pending read in run.
	 * The thread is then interrupted if still alive and given up to five seconds to finish. A
	 * second call only logs.
	 */
	public synchronized void stop() {
		if (!isStopped()) {
			setStopped(true);
			if (removeAtStop) {
				try {
					JSONObject temp = new JSONObject();
					temp.put("type", "playerquit");
					temp.put("nickname", nickName);
					DealerConnector.addToThroughQueue(temp);
					Log.d(TAG, "playerquit to send: " + temp.toString());
				} catch (Exception e) {
					Log.d(TAG, "error sending info to dealer." + e.getMessage());
				}
			}
			try {
				JSONObject temp = new JSONObject();
				temp.put("type", "quit");
				send(temp);
			} catch (Exception e) {
				Log.e(TAG, "error sending stop message");
			}
			continuePlayer = false;
			Log.d(TAG, "stop sent to " + nickName);
			try {
				bwriter.close();
				Log.d(TAG, "streamwriter closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing writer");
			}
			try {
				Log.d(TAG, "closing streamwriter");
				reader.close();
				Log.d(TAG, "streamwriter closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing reader");
			}
			try {
				Log.d(TAG, "starting closing socket");
				socket.close();
				Log.d(TAG, "socket closed");
			} catch (Exception e) {
				Log.e(TAG, "Error closing socket");
			}
			// Interrupt only a live thread that is not already flagged.
			if (!runner.isAlive() || runner.isInterrupted()) {
				Log.d(TAG, "runner not interrupted");
			} else {
				runner.interrupt();
				Log.d(TAG, "runner interrupted");
			}
			try {
				if (runner.isAlive()) {
					runner.join(5000);
				}
				if (runner.isAlive()) {
					Log.d(TAG, "Runner didn't die");
				} else {
					Log.d(TAG, "runner died");
				}
			} catch (Exception e) {
				Log.e(TAG, "error stopping client. " + e.getMessage());
			}
			Log.d(TAG, "client stop done");
		} else {
			Log.d(TAG, "stopping dealerside player another time....");
		}
	}

	/**
	 * Reads one character at a time and treats the buffer as a message once it ends with NEWLINE.
	 * For example, {"type":"fold"} followed by \r\n yields the trimmed line {"type":"fold"}. End
	 * of stream counts as an error stop. An IOException counts as one only if stop has not run,
	 * since stop closing the socket also raises it. Malformed JSON ends the loop without
	 * errorStop, and isConnected is cleared in every case.
	 */
	@Override
	public void run() {
		boolean isErrorStop = false;
		Log.d(TAG, "starting reading reader");
		StringBuffer buf = new StringBuffer();
		while (continuePlayer) {
			try {
				int tempChar = reader.read();
				if (tempChar != -1) {
					buf.append((char) tempChar);
					if (buf.toString().endsWith(NEWLINE)) {
						String line = buf.toString().trim();
						buf = new StringBuffer();
						Log.d(TAG, "line read: " + line);
						processJson(new JSONObject(line));
					}
				} else {
					Log.d(TAG, "stream closed");
					continuePlayer = false;
					isErrorStop = true;
				}
			} catch (IOException e) {
				Log.d(TAG, "io exception in runner");
				continuePlayer = false;
				isErrorStop = !isStopped();
			} catch (JSONException e) {
				Log.d(TAG, "jsonexception. " + e.getMessage());
				continuePlayer = false;
			}
		}
		isConnected = false;
		if (isErrorStop) {
			errorStop();
		}
		Log.d(TAG, "thread reaches end");
	}

	/**
	 * Writes one JSON object plus NEWLINE and flushes at once. It is synchronized so messages from
	 * the dealer side and the reader thread never interleave, and failures, including writes after
	 * close, are only logged.
	 */
	public synchronized void send(JSONObject data) {
		try {
			Log.d(TAG, "sending to client..." + data.toString() + NEWLINE);
			bwriter.write(data.toString() + NEWLINE);
			bwriter.flush();
		} catch (Exception e) {
			Log.d(TAG, "virhe lähetyksessä. " + e.getMessage());
		}
	}

	public synchronized boolean isFolded() {
		return this.isFolded;
	}

	public synchronized Card getSecondCard() {
		return card2;
	}

	public synchronized Card getFirstCard() {
		return card1;
	}

	/**
	 * Dispatches on the "type" field; a message without one, or with an unknown type, is logged
	 * and ignored.
	 */
	private void processJson(JSONObject json) {
		String type = null;
		try {
			type = json.getString("type");
		} catch (Exception e) {
			Log.d(TAG, "exception while trying to get type of json.");
		}
		if (type != null) {
			// The sender's nickname is added before forwarding so the dealer knows who folded.
			if (type.equals("fold")) {
				try {
					json.put("nickname", nickName);
				} catch (JSONException e) {
					Log.d(TAG, "error setting jsonobject " + e.getMessage());
				}
				DealerConnector.addToThroughQueue(json);
				isFolded = true;
				NativeDealerSession.getInstance().playerFolded(this);
			} else if (type.equals("login")) {
				Log.d(TAG, "login to happen...");
				try {
					// An existing sessionId is reused, so a repeated login keeps the same id.
					if (sessionId == null) {
						sessionId = UUID.randomUUID().toString();
					}
					try {
						this.setNickName(json.getString("nickname"));
					} catch (Exception e) {
						Log.e(TAG, "unexpected exception. " + e.getMessage());
					}
					boolean needsToSendCards;
					try {
						Log.d(TAG, "Yritetään lisätä pelaaja! " + nickName);
						// The returned flag decides whether the stored hand and the table cards
						// are sent right after joining.
						needsToSendCards = NativeDealerSession.getInstance().addPlayer(DealerSidePlayer.this);
						Log.d(TAG, "Onnistuttiin lisätä pelaaja! " + nickName);
					} catch (NicknameAllreadyUsedException e) {
						Log.d(TAG, "Epännistuttiin lisätä pelaaja! " + nickName);
						try {
							JSONObject data = new JSONObject();
							data.put("type", "loginfailed");
							data.put("errorcode", "1");
							send(data);
							removeAtStop = false;
							stop();
						} catch (Exception ex) {
							Log.e(TAG, "error sending failure event. " + ex.getMessage());
						}
						return;
					}
					// Confirms the join to the client with the session id, then announces the
					// login to the dealer.
					JSONObject ret = new JSONObject();
					ret.put("type", "join");
					ret.put("sessionId", sessionId);
					send(ret);
					JSONObject throughJson = new JSONObject();
					throughJson.put("type", "login");
					throughJson.put("nickname", nickName);
					DealerConnector.addToThroughQueue(throughJson);
					if (needsToSendCards) {
						sendHandCards();
						NativeDealerSession.getInstance().sendTableCards(this);
					}
				} catch (Exception e) {
					Log.e(TAG, "unexpected exception. " + e.getMessage());
				}
			} else if (type.equals("relogin")) {
				if (sessionId == null) {
					sessionId = UUID.randomUUID().toString();
				}
				try {
					this.setNickName(json.getString("nickname"));
					JSONObject ret = new JSONObject();
					ret.put("sessionId", sessionId);
					send(ret);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("quit")) {
				continuePlayer = false;
				isFolded = true;
				NativeDealerSession.getInstance().playerFolded(this);
				try {
					json = new JSONObject();
					json.put("type", "fold");
					json.put("nickname", nickName);
					DealerConnector.addToThroughQueue(json);
				} catch (JSONException e) {
					Log.d(TAG, "error setting jsonobject " + e.getMessage());
				}
				try {
					json.put("nickname", nickName);
				} catch (JSONException e) {
					Log.d(TAG, "error setting jsonebject " + e.getMessage());
				}
				stop();
			} else {
				Log.d(TAG, "type is not found. " + json.toString());
			}
		} else {
			Log.d(TAG, "type is null " + json.toString());
		}
	}

	/**
	 * Serialises the nickname, both cards and the fold state. If a card is missing, the exception
	 * is logged and the partly filled object is returned, holding only the nickname.
	 */
	public synchronized JSONObject toJsonObject() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("nickname", getNickName());
			ret.put("card1", getFirstCard().getJsonObject());
			ret.put("card2", getSecondCard().getJsonObject());
			ret.put("isFolded", isFolded());
		} catch (Exception e) {
			Log.d(TAG, "error creating jsonobject. " + e.getMessage());
		}
		return ret;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isStopped() {
		return stopped;
	}

	private void setStopped(boolean stopped) {
		Log.d(TAG, "set stopped set to " + stopped);
		this.stopped = stopped;
	}

	/**
	 * Carries hand state over from an earlier player object: card references, the fold flag and
	 * state. The sessionId and the connection are not copied.
	 */
	public void copy(DealerSidePlayer oldPlayer) {
		this.card1 = oldPlayer.getFirstCard();
		this.card2 = oldPlayer.getSecondCard();
		this.isFolded = oldPlayer.isFolded();
		this.state = oldPlayer.getState();
		Log.d(TAG, "Player copied");
	}

	public boolean isCardsSent() {
		return cardsSent;
	}

	public boolean isDealer() {
		return isDealer;
	}

	public void setDealer(boolean isDealer) {
		this.isDealer = isDealer;
	}

}
