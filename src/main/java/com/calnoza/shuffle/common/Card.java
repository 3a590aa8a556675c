/*
 * Immutable playing card whose suit code is 1 to 4 and whose value is 1 to 13, both checked when
 * the card is built. It can render itself as a JSON object with "suit" and "value" keys.
 */
package com.calnoza.shuffle.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {

	public static final int HEARTS = 1;
	public static final int DIAMONDS = 2;
	public static final int SPADES = 3;
	public static final int CLUBS = 4;
	
	public static final String TAG = "com.calnoza.shuffle.common.Card";

	private final int suit; // 1=hearts, 2=diamonds, 3=spades, 4=clubs
	private final int value; // 1..13
	
	/**
	 * Throws a plain Exception when the suit is outside HEARTS..CLUBS or the value is outside
	 * 1..13, so every instance is in range.
	 */
	public Card(int suit, int value) throws Exception {
		if (suit < HEARTS || suit > CLUBS)
			throw new Exception ("invalid suit");
		if (value < 1 || value > 13)
			throw new Exception ("invalid value");
		this.suit = suit;
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

	public int getSuit() {
		return suit;
	}

	/**
	 * On a JSONException the error is only logged, and the object is returned anyway, possibly
	 * partly filled.
	 */
	public JSONObject getJsonObject() {
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("suit", suit);
			ret.put("value", value);
		} catch (JSONException e) {
			Log.d(TAG, "error creating card json. " + e.getMessage());
		}
		return ret;
	}
	
}
