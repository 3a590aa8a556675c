/*
 * Plays through the plugins from the page's side, with the dealer and a player on one phone
 * talking over the dealer's socket. One test joins the phone's own table, deals, folds, sets
 * winners and exits. The other joins and quits, finds the table again over zeroconf, and joins
 * twice in a row. Every call waits up to 20 seconds for its answer, so events must be read in the
 * order the code sends them.
 */
package com.calnoza.shuffle.player;

import static org.junit.Assert.*;

import com.calnoza.shuffle.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerConnectorTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own started activity.
	 */
	private final Page page = new Page();

	private JSONObject player(String action, String args) throws Exception {
		return page.ask("PlayerConnector", action, args);
	}

	private JSONObject dealer(String action, String args) throws Exception {
		return page.ask("DealerConnector", action, args);
	}

	/**
	 * Takes the next event the dealer side hears; its type and nickname must both match.
	 */
	private void assertHeard(String type, String nickname) throws Exception {
		JSONObject heard = dealer("dealerThrough", "[]");
		assertEquals(type, heard.getString("type"));
		assertEquals(nickname, heard.getString("nickname"));
	}

	@Test
	public void dealersPhonePlaysAtItsOwnTable() throws Exception {
		assertEquals("OK", player("startPlayersession", "[\"dealer\"]").getString("ok"));
		// No table has been started yet, so joining localhost fails.
		assertEquals("connection failed", player("join", "[\"localhost\", \"Ville\"]").getString("message"));
		// The dealerId answered here is the address players join; the zeroconf test checks it
		// equals the advertised dealerAddress.
		String dealerId = dealer("startDealerJoin", "[\"Table\"]").getString("dealerId");
		JSONObject joined = player("join", "[\"" + dealerId + "\", \"Ville\"]");
		assertEquals("connected", joined.getString("message"));
		assertEquals("login", joined.getString("type"));
		assertEquals("Ville", joined.getString("nickname"));
		assertEquals("join", player("through", "[]").getString("type"));
		assertHeard("login", "Ville");

		// After the deal, the player's next two events are its two cards and then state "1".
		dealer("startDealer", "[]");
		dealer("proceed", "[]");
		assertEquals(2, player("through", "[]").getJSONArray("playercards").length());
		assertEquals("1", player("through", "[]").getString("state"));
		player("fold", "[]");
		assertHeard("fold", "Ville");
		assertEquals("othersFolded", dealer("dealerThrough", "[]").getString("type"));
		dealer("setWinners", "[{\"nickname\":\"Ville\",\"scoreString\":\"high card\"}]");
		assertEquals("winnerdata", player("through", "[]").getString("type"));

		// Other dealer events may come before playerquit, so they are skipped; if a dealerThrough
		// call gets no answer, next returns null and getString throws, which ends the loop.
		assertNotNull(player("exitApp", "[]"));
		JSONObject heard;
		do {
			heard = dealer("dealerThrough", "[]");
		} while (!heard.getString("type").equals("playerquit"));
		assertEquals("Ville", heard.getString("nickname"));
		dealer("exitApp", "[]");
	}

	@Test
	public void playerFindsATableOverZeroconfJoinsAndQuits() throws Exception {
		String dealerId = dealer("startDealerJoin", "[\"Kitchen table\"]").getString("dealerId");
		assertEquals("connected", player("join", "[\"" + dealerId + "\", \"Pia\"]").getString("message"));
		assertEquals("join", player("through", "[]").getString("type"));
		player("quit", "[]");
		assertEquals("disconnected", player("through", "[]").getString("type"));
		// The dealer side hears the login and the quit in that order, after the player's own
		// events.
		assertHeard("login", "Pia");
		assertHeard("playerquit", "Pia");

		// a player who has left a table searches for one
		assertEquals("OK", player("startPlayersession", "[\"player\"]").getString("ok"));
		// Each through answer lists the zeroconf services found; other tables may appear, so the
		// loop keeps reading until one is named "Kitchen table".
		JSONObject table = null;
		while (table == null) {
			JSONObject found = player("through", "[]");
			assertEquals("zeroconfFoundServices", found.getString("type"));
			for (int i = 0; i < found.getJSONArray("services").length(); i++) {
				JSONObject service = found.getJSONArray("services").getJSONObject(i);
				if (service.getString("dealerName").equals("Kitchen table")) table = service;
			}
		}
		assertEquals(dealerId, table.getString("dealerAddress"));
		// 6969 is the same port that Page.Phone connects to.
		assertEquals(6969, table.getInt("dealerPort"));

		assertEquals("connected", player("join", "[\"" + dealerId + "\", \"Ida\"]").getString("message"));
		assertEquals("join", player("through", "[]").getString("type"));
		assertHeard("login", "Ida");
		// Joining again while connected first ends the old connection, seen as disconnected, and
		// then reports join for the new one.
		assertEquals("connected", player("join", "[\"" + dealerId + "\", \"Max\"]").getString("message"));
		assertEquals("disconnected", player("through", "[]").getString("type"));
		assertEquals("the new connection stays", "join", player("through", "[]").getString("type"));
		dealer("exitApp", "[]");
	}
}
