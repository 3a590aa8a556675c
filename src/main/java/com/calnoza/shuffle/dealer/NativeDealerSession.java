/*
 * Holds one process-wide dealer session that owns the socket listener, the connected players keyed
 * by nickname, the deck and the five table cards. Callers get it through getInstance and call
 * startListener, which sets the dealer name before players join. Each hand is then driven by calls
 * to proceed, which advances a state machine from deal through flop, turn and river to showdown.
 * After each step it broadcasts the table as JSON to players that already hold cards. Changes to
 * the player map are synchronized on the session, and stop tears down the players and the listener
 * and clears the singleton, so the next getInstance builds a fresh session.
 */
package com.calnoza.shuffle.dealer;

import android.util.Log;

import com.calnoza.shuffle.common.Card;
import com.calnoza.shuffle.common.Deck;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DealerSession starts a socket listener for incoming player-requests. <br />
 * Connected players are kept as DealerSidePlayer entries and served through those instances.
 * 
 */
public class NativeDealerSession {
	public static final String TAG = "com.calnoza.shuffle.dealer.NativeDealerSession";

	/**
	 * Round states in the order proceed walks them; the numeric value is sent to players as the
	 * "state" string.
	 */
	public static final int STATE_STARTED = 0;
	public static final int STATE_DEAL = 1;
	public static final int STATE_FLOP = 2;
	public static final int STATE_TURN = 3;
	public static final int STATE_RIVER = 4;
	public static final int STATE_SHOWDOWN = 5;

	/**
	 * Cleared by stop and reset; getInstance also replaces it once it reports stopped.
	 */
	private static NativeDealerSession instance = null;

	private boolean isStarted = false;
	private int currentState = NativeDealerSession.STATE_STARTED;
	private DealerSocketListener listener;
	private HashMap<String, DealerSidePlayer> players;
	private String dealerName = null;
	private Deck deck;
	/**
	 * Five slots: 0-2 hold the flop, 3 the turn and 4 the river; empty slots stay null and are
	 * skipped when the table is serialized.
	 */
	private Card[] handOnTable;
	private boolean isStopped = false;

	// Singleton pattern
	private NativeDealerSession() {
		Log.d(TAG, "creating native dealer session");

		players = new HashMap<String, DealerSidePlayer>();
		deck = new Deck();
		handOnTable = new Card[5];

		Log.d(TAG, "done creating nativeDealerSession");

	}

	public static NativeDealerSession getInstance() {

		// A stopped session is never handed out again; the new one starts with an empty player map
		// and a new deck.
		if (instance == null || instance.isStopped()) {
			Log.d(TAG, "creating new instance of native dealer session");
			instance = new NativeDealerSession();
		} else {
			Log.d(TAG, "getting old instance of native dealer session");
		}
		return instance;
	}

	/**
	 * Any earlier listener is stopped before being replaced, so repeated calls leave one listener
	 * running. The name given here is what addPlayer compares nicknames against to mark the
	 * dealer's own player.
	 */
	public void startListener(String instanceName, InetAddress bindaddress) throws IOException {
		this.dealerName = instanceName;
		if (listener != null) listener.stop();
		listener = new DealerSocketListener(instanceName, bindaddress);
		listener.setSession(this);
		listener.start();

	}

	/**
	 * 
	 * @param player
	 * @return does this player already exist on dealer
	 * @throws NicknameAllreadyUsedException 
	 */
	public synchronized boolean addPlayer(DealerSidePlayer player) throws NicknameAllreadyUsedException {
		boolean existingPlayer = false;

		// The joining player is flagged as dealer exactly when its nickname matches the name
		// passed to startListener.
		player.setDealer(dealerName.equals(player.getNickName()));

		// A repeated nickname is rejected while the old entry is still connected. Otherwise the
		// newcomer replaces the old entry after copy pulls its settings over, and true is returned
		// so the caller can treat the join as a reconnect.
		if (players.containsKey(player.getNickName())) {
				DealerSidePlayer temp = players.get(player.getNickName());
				if (temp.isConnected()) throw new NicknameAllreadyUsedException(player.getNickName());
				this.players.remove(player.getNickName());
				// transfer settings from temp player
				player.copy(temp);
				this.players.put(player.getNickName(), player);
				existingPlayer = true;
		} else {
			this.players.put(player.getNickName(), player);
		}
		
		
		return existingPlayer;
	}

	public void startGame() {
		isStarted = true;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Clears the table, shuffles and hands two cards to every player in map order; the slots must
	 * be emptied here so a new hand does not serialize leftover turn or river cards.
	 */
	public synchronized void deal() {

		// remove card s from table
		for (int i = 0; i < 5; i++) {
			if (handOnTable[i] != null) {
				handOnTable[i] = null;
			}
		}
		deck.shuffle();
		for (DealerSidePlayer tempPlayer : players.values()) {
			Log.d(TAG, "sending cards to player...");
			tempPlayer.sendHandCards(deck.getCard(), deck.getCard());
		}

	}

	/**
	 * Each call draws three more cards, so it must run once per hand after deal; the returned
	 * array is the session's own table field, so callers see later turn and river cards in it.
	 */
	public Card[] flop() {
		this.handOnTable[0] = deck.getCard();
		this.handOnTable[1] = deck.getCard();
		this.handOnTable[2] = deck.getCard();
		return this.handOnTable;
	}

	public Card[] getHandOnTable() {
		return handOnTable;
	}

	public Card[] turn() {
		this.handOnTable[3] = deck.getCard();
		return this.handOnTable;
	}

	public Card[] river() {
		this.handOnTable[4] = deck.getCard();
		return this.handOnTable;
	}

	public void endHand() {

	}

	public int getState() {
		return currentState;
	}

	public synchronized Collection<DealerSidePlayer> getPlayers() {
		return players.values();
	}

	// proceed to next round and send.
	public JSONObject proceed() {
		// Example cycle: STARTED deals and becomes DEAL; FLOP, TURN and RIVER each add cards;
		// RIVER moves to SHOWDOWN without drawing; SHOWDOWN drops disconnected players, deals a
		// new hand and returns to DEAL, so STARTED is seen only once per session.
		switch (currentState) {
		case NativeDealerSession.STATE_STARTED:
			deal();
			currentState = NativeDealerSession.STATE_DEAL;
			break;
		case NativeDealerSession.STATE_DEAL:
			flop();
			currentState = NativeDealerSession.STATE_FLOP;
			break;
		case NativeDealerSession.STATE_FLOP:
			turn();
			currentState = NativeDealerSession.STATE_TURN;
			break;
		case NativeDealerSession.STATE_TURN:
			river();
			currentState = NativeDealerSession.STATE_RIVER;
			break;
		case NativeDealerSession.STATE_RIVER:
			endHand();
			currentState = NativeDealerSession.STATE_SHOWDOWN;
			break;
		case NativeDealerSession.STATE_SHOWDOWN:
			this.checkEndedPlayers();
			this.deal();
			currentState = NativeDealerSession.STATE_DEAL;
			break;
		}
		return this.sendTableCards();
	}

	/**
	 * sends jsonobject telling about state and cards on table to the given player
	 * 
	 * @param player player to send the state to
	 */
	public void sendTableCards(DealerSidePlayer player) {
		
		// Builds the same message as the broadcast version but for one given player; it is sent
		// only if that player already has hand cards.
		JSONObject values = new JSONObject();

		try {
			values.put("type", "proceed");

			values.put("state", "" + this.getState());
			// In DEAL and STARTED no table cards are shown, so the array is empty; from FLOP on it
			// holds the non-null slots in order, e.g. 3 cards at FLOP and 5 at RIVER.
			if (this.getState() == NativeDealerSession.STATE_DEAL || this.getState() == NativeDealerSession.STATE_STARTED) {

				values.put("cards", new JSONArray());

			} else {
				Card[] temp = this.getHandOnTable();
				JSONArray tempCards = new JSONArray();
				for (int i = 0; i < 5; i++) {
					if (temp[i] != null) {
						tempCards.put(temp[i].getJsonObject());

					}

				}
				values.put("cards", tempCards);
			}
			// send cards only to player waiting for it.
			if(player.isCardsSent()){
			player.send(values);	
			}
			
		} catch (JSONException e) {
			Log.d(TAG, "Error setting json. ");
		}
	}
	
	/**
	 * sends jsonobject telling about state and cards on table
	 * 
	 * @return jsonobject describing state and cards on table
	 */
	public synchronized JSONObject sendTableCards() {
		JSONObject values = new JSONObject();

		try {
			values.put("type", "proceed");

			values.put("state", "" + this.getState());
			if (this.getState() == NativeDealerSession.STATE_DEAL || this.getState() == NativeDealerSession.STATE_STARTED) {

				values.put("cards", new JSONArray());

			} else {
				Card[] temp = this.getHandOnTable();
				JSONArray tempCards = new JSONArray();
				for (int i = 0; i < 5; i++) {
					if (temp[i] != null) {
						tempCards.put(temp[i].getJsonObject());

					}

				}
				values.put("cards", tempCards);
			}

			// Players still waiting for their first hand (isCardsSent false) get nothing until the
			// next deal.
			for (DealerSidePlayer player : this.getPlayers()) {
				// send cards only to player waiting for it.
				if(player.isCardsSent()){
					player.send(values);	
				}
				
			}

			// The players list is put into the object only after the send loop and is part of the
			// returned value at showdown.
			if (this.getState() == NativeDealerSession.STATE_SHOWDOWN) {
				JSONArray tempArr = new JSONArray();

				for (DealerSidePlayer player : this.getPlayers()) {
					if(player.isCardsSent()){
						tempArr.put(player.toJsonObject());	
					}
					
				}

				values.put("players", tempArr);
			}

		} catch (JSONException e) {
			Log.d(TAG, "Error setting json. ");
		}

		return values;
	}

	public synchronized void stop() {

		try {
			//add players to temppolayers
			Vector<DealerSidePlayer> tempPlayers = new Vector<DealerSidePlayer>();

			// Players are copied first and stopped from the copy, so the loop does not iterate the
			// live map while each player shuts down; a failure in one player's stop is logged and
			// the remaining players are still stopped.
			for (DealerSidePlayer temp : players.values()) {
				tempPlayers.add(temp);
			}

			for (DealerSidePlayer temp : tempPlayers) {
				Log.d(TAG, "yritetään stopata " + temp.getNickName());
				try {
					temp.stop();
				} catch (Exception e) {
					Log.e(TAG, "MIKÄ VITTU NYT VAIVAA!!! " + e.getLocalizedMessage());
				}
				Log.d(TAG, "onnistuttiin stopata " + temp.getNickName());
			}
			Log.e(TAG, "poistuttiin luupista");
			
			//stop listening to incoming connections
			listener.stop();
			

			Log.d(TAG, "MORO");
		} catch (Exception e) {
			Log.e(TAG, "error stopping nativedealersession" + e.getMessage());
		} catch (Error e) {
			Log.e(TAG, "VOI VITTU" + e.getMessage());
		} finally {
			// Runs even if stopping failed, so getInstance builds a new session after any stop
			// call.
			this.isStopped = true;
			instance = null;
		}

	}

	public boolean isStopped() {
		return this.isStopped;
	}

	public DealerSidePlayer getPlayer(String nickname) {

		return players.get(nickname);

	}

	public synchronized void removePlayer(String nickname) {
		Log.d(TAG, "removing player " + nickname);
		try {
			// Stops the connection only if it is still running, then drops the entry; an unknown
			// nickname does nothing, and any exception during stop is logged.
			if (players.containsKey(nickname)) {
				if (!players.get(nickname).isStopped()) {
					Log.d(TAG, "player is not stopped");
					players.get(nickname).stop();
				}

				players.remove(nickname);
			}

		} catch (Exception e) {
			Log.d(TAG, "player " + nickname + " not found");
		}

	}
	
	public void playerFolded(DealerSidePlayer foldedPlayer){
		//check if only one player left.
		
		int foldCount = 0;
		Vector<DealerSidePlayer> tempPlayers;
		// The snapshot is taken under the session lock so that counting folds does not race with
		// players joining or leaving.
		synchronized (this) {
			tempPlayers = new Vector<DealerSidePlayer>(players.values());
		}

		for (DealerSidePlayer player : tempPlayers) {
			
			if(player.isFolded()){
				foldCount++;
			}
		}
		
		// With N players the hand ends once N-1 have folded, e.g. 4 players and 3 folds gives 3 >=
		// 3; a lone unfolded player also matches, since 0 >= 0.
		if(foldCount >= tempPlayers.size()-1){
			//only one winner, show that
			Log.d(TAG, "All but one players folded");
			// Jumping to SHOWDOWN means the next proceed call removes dead players and deals a
			// fresh hand; the player list goes out through DealerConnector's through-queue rather
			// than over player sockets.
			currentState = NativeDealerSession.STATE_SHOWDOWN;
			JSONObject values = new JSONObject();
			try {
				values.put("type", "othersFolded");
			
				JSONArray tempArr = new JSONArray();
				for (DealerSidePlayer player : tempPlayers){
					
					tempArr.put(player.toJsonObject());
						
					
				}
			
				values.put("players", tempArr);
				DealerConnector.addToThroughQueue(values);
			} catch (JSONException e) {
				Log.e(TAG, "json error. " + e.getMessage());
			}	
		}
	}

	// check if players are connected and remove dead ones
	public synchronized void checkEndedPlayers() {

		// poistolistaa
		Vector<String> playersToRemove = null;

		// Entries are only collected here and removed after the loop, because removing from the
		// HashMap while iterating its values would throw ConcurrentModificationException.
		for (DealerSidePlayer player : this.players.values()) {
			if (!player.isConnected()) {
				if (!player.isStopped()) {
					Log.d(TAG, "player is not stopped");
					player.stop();
				}
				if (playersToRemove == null) {
					playersToRemove = new Vector<String>();
				}
				playersToRemove.add(player.getNickName());
			}
		}
		
		// if players to be removed
		if (playersToRemove != null) {
			for (String nickname : playersToRemove) {
				// remove from current players
				if (players.containsKey(nickname)) {
					Log.d(TAG, "player " + nickname + " removed");
					players.remove(nickname);
				}
			}
		}

	}

	/**
	 * Drops the singleton without stopping the listener or the players, unlike stop.
	 */
	public static void reset() {
		Log.d(TAG, "dealersession gets reset");
		instance = null;

	}

	public String getDealerName() {
		return dealerName;
	}

	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}

}
