/*
 * Checks cards and the deck: a card refuses suits and values just outside 1–4 and 1–13, and a deck
 * deals 52 distinct cards in each of two rounds.
 */
package com.calnoza.shuffle.common;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {

	@Test
	public void cardsHaveFourSuitsAndThirteenValues() throws Exception {
		assertEquals(13, new Card(Card.CLUBS, 13).getValue());
		// Each pair is suit then value: suits 0 and 5 and values 0 and 14 each lie one step past
		// an end of the range.
		for (int[] invalid : new int[][] {{0, 1}, {5, 1}, {1, 0}, {1, 14}}) {
			try {
				new Card(invalid[0], invalid[1]);
				fail("suit " + invalid[0] + " value " + invalid[1]);
			} catch (Exception e) {
				// refused
			}
		}
	}

	@Test
	public void deckHas52DistinctCardsAndShuffleBringsTheUsedOnesBack() {
		Deck deck = new Deck();
		// The second round passes only if shuffle returns all 52 cards drawn in the first round.
		for (int hand = 0; hand < 2; hand++) {
			deck.shuffle();
			Set<String> cards = new HashSet<String>();
			for (int i = 0; i < 52; i++) {
				Card card = deck.getCard();
				cards.add(card.getSuit() + "/" + card.getValue());
			}
			assertEquals(52, cards.size());
		}
	}
}
