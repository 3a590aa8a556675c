/*
 * Holds 52 cards split between an undealt list and a dealt list. getCard moves the front undealt
 * card to the dealt list, and shuffle moves every dealt card back before shuffling the whole list.
 */
package com.calnoza.shuffle.common;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.Vector;

public class Deck {

	public static final String TAG = "com.calnoza.shuffle.common.Deck";
	
	private Vector<Card> usedCards = new Vector<Card>(12);
	private Vector<Card> cards = new Vector<Card>(52);
	
	/**
	 * Builds the cards in suit-then-value order, so dealing before any shuffle yields hearts 1 to
	 * 13 first.
	 */
	public Deck() {
		// initialize deck
		for (int s = Card.HEARTS; s <= Card.CLUBS; s++) {
			for (int v = 1; v < 14; v++) {
				try {
					cards.add(new Card(s, v));
				} catch (Exception e) {
					System.out.println("PERSE" + e.getMessage());
				}

			}
		}
	}

	public void shuffle() {
		
		Log.d(TAG, "Cards Shuffled");
		FlurryAgent.logEvent("DealAsDealer");
		
		while (!usedCards.isEmpty()) {
			cards.add(usedCards.remove(0));
		}
		Collections.shuffle(cards);
	}

	/**
	 * Removing from an empty undealt list throws, so at most 52 cards can be dealt between
	 * shuffles.
	 */
	public Card getCard() {
		Card temp = cards.remove(0);
		usedCards.add(temp);
		return temp;
	}

}
