package com.calnoza.shuffle.dealer;

import static org.junit.Assert.*;

import com.calnoza.shuffle.Page;
import com.calnoza.shuffle.Page.Phone;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealerConnectorTest {

	private final Page page = new Page();

	private JSONObject dealer(String action, String args) throws Exception {
		return page.ask("DealerConnector", action, args);
	}

	private String openTable() throws Exception {
		JSONObject opened = dealer("startDealerJoin", "[\"Table\"]");
		assertEquals("startDealerJoin", opened.getString("type"));
		return opened.getString("dealerId");
	}

	private Phone login(String dealerId, String nickname) throws Exception {
		Phone phone = new Phone(dealerId);
		phone.send("{\"type\":\"login\",\"nickname\":\"" + nickname + "\"}");
		// The phone gets its join answer before the page hears the login through dealerThrough.
		assertEquals("join", phone.read().getString("type"));
		JSONObject login = dealer("dealerThrough", "[]");
		assertEquals("login", login.getString("type"));
		assertEquals(nickname, login.getString("nickname"));
		return phone;
	}

	private static void assertProceed(JSONObject proceed, int state, int cards) throws Exception {
		assertEquals("proceed", proceed.getString("type"));
		assertEquals("" + state, proceed.getString("state"));
		assertEquals(cards, proceed.getJSONArray("cards").length());
	}

	@Test
	public void tableDealsAHandAnnouncesWinnersAndCloses() throws Exception {
		String dealerId = openTable();
		// The table's id is this phone's wlan0 IPv4 address, which the other phones connect to.
		assertEquals(Page.wlanAddress(), dealerId);
		Phone anna = login(dealerId, "anna");
		assertEquals("startDealer", dealer("startDealer", "[]").getString("type"));

		// Table cards shown in states 1 to 5; state 5 keeps the 5 of state 4.
		int[] cardsOnTable = {0, 3, 4, 5, 5};
		JSONObject proceed = null;
		for (int state = 1; state <= 5; state++) {
			proceed = dealer("proceed", "[]");
			assertProceed(proceed, state, cardsOnTable[state - 1]);
			// Only in state 1 does the phone first get its two hand cards, ahead of that state's
			// proceed.
			if (state == 1) assertEquals(2, anna.read().getJSONArray("playercards").length());
			assertProceed(anna.read(), state, cardsOnTable[state - 1]);
			// Only the answer of the last state carries the players with their cards.
			assertEquals(state == 5, proceed.has("players"));
		}
		JSONObject annaShown = proceed.getJSONArray("players").getJSONObject(0);
		assertEquals("anna", annaShown.getString("nickname"));
		assertTrue(annaShown.has("card1") && annaShown.has("card2") && !annaShown.getBoolean("isFolded"));

		// ben isn't at the table, yet he is passed on as a winner: the nicknames go to the phones
		// as given, with the first winner's hand.
		dealer("setWinners", "[{\"nickname\":\"anna\",\"scoreString\":\"two pairs\"},{\"nickname\":\"ben\",\"scoreString\":\"two pairs\"}]");
		JSONObject winners = anna.read();
		assertEquals("winnerdata", winners.getString("type"));
		assertEquals("[\"anna\",\"ben\"]", winners.getJSONArray("winners").toString());
		assertEquals("two pairs", winners.getString("hand"));

		// A proceed after the winners starts a new hand in state 1 with no table cards.
		assertProceed(dealer("proceed", "[]"), 1, 0);
		assertEquals("playercards", anna.read().getString("type"));
		assertEquals("quit", dealer("quit", "[]").getString("type"));
		// After quit, through answers an empty object.
		assertEquals(0, dealer("through", "[]").length());

		assertEquals("quit", dealer("exitApp", "[]").getString("type"));
		// The proceed sent at the new hand's start is still unread; exitApp then sends quit and
		// closes the connection.
		assertEquals("proceed", anna.read().getString("type"));
		assertEquals("quit", anna.read().getString("type"));
		assertNull(anna.read());
		// exitApp closes the listening socket too.
		try {
			new Phone(dealerId);
			fail("the table still listens");
		} catch (ConnectException e) {
			// closed
		}
	}

	@Test
	public void dealerThroughHearsLoginsFoldsOthersFoldedAndQuits() throws Exception {
		String dealerId = openTable();
		BlockingQueue<JSONObject> waiting = page.call("DealerConnector", "dealerThrough", "[]");
		// A dealerThrough made before anything is heard stays open; 300 ms without an answer shows
		// it waits.
		assertNull(Page.next(waiting, 300));
		Phone anna = new Phone(dealerId);
		anna.send("{\"type\":\"login\",\"nickname\":\"anna\"}");
		String sessionId = anna.read().getString("sessionId");
		assertEquals("anna", Page.next(waiting, 10000).getString("nickname"));
		anna.send("{\"type\":\"relogin\",\"nickname\":\"anna\"}");
		// A relogin with the same nickname gets back the session the login was given.
		assertEquals(sessionId, anna.read().getString("sessionId"));
		Phone ben = login(dealerId, "ben");
		Phone cid = login(dealerId, "cid");
		dealer("startDealer", "[]");
		dealer("proceed", "[]");

		anna.send("{\"type\":\"fold\"}");
		JSONObject fold = dealer("dealerThrough", "[]");
		assertEquals("fold", fold.getString("type"));
		assertEquals("anna", fold.getString("nickname"));
		waiting = page.call("DealerConnector", "dealerThrough", "[]");
		// With two of three players still in, one fold gives no othersFolded; the open call then
		// takes ben's fold.
		assertNull("two players still in", Page.next(waiting, 300));
		ben.send("{\"type\":\"fold\"}");
		assertEquals("ben", Page.next(waiting, 10000).getString("nickname"));
		JSONObject othersFolded = dealer("dealerThrough", "[]");
		assertEquals("othersFolded", othersFolded.getString("type"));
		// othersFolded lists all three players, folded or not.
		assertEquals(3, othersFolded.getJSONArray("players").length());

		cid.send("{\"type\":\"quit\"}");
		JSONObject heard;
		boolean folded = false;
		// A quitting player is folded before playerquit comes, and other messages may come
		// between.
		while (!(heard = dealer("dealerThrough", "[]")).getString("type").equals("playerquit")) {
			folded |= heard.getString("type").equals("fold") && heard.getString("nickname").equals("cid");
		}
		assertTrue(folded);
		assertEquals("cid", heard.getString("nickname"));
		// Messages sent earlier are still unread ahead of quit; after it the dealer closes the
		// connection.
		while (!cid.read().getString("type").equals("quit")) {
			// hand cards and table cards
		}
		assertNull(cid.read());
		dealer("exitApp", "[]");
	}

	@Test
	public void aFoldWhileProceedSendsToThePlayersLeavesTheDealerAnswering() throws Exception {
		final Phone anna = login(openTable(), "anna");
		dealer("startDealer", "[]");
		dealer("proceed", "[]");
		final BlockingQueue<JSONObject> heard = page.call("DealerConnector", "dealerThrough", "[]");
		// Runs on another thread holding the session's monitor, so the fold must reach
		// dealerThrough and proceed must answer while it is held.
		FutureTask<JSONObject> proceed = new FutureTask<JSONObject>(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				// holds the session, as proceed does while it sends, until anna's fold has come through
				synchronized (NativeDealerSession.getInstance()) {
					anna.send("{\"type\":\"fold\"}");
					assertEquals("fold", heard.poll(10, TimeUnit.SECONDS).getString("type"));
					// poll() doesn't wait and this thread doesn't idle the main looper, so proceed
					// must have answered before exec returns.
					return page.call("DealerConnector", "proceed", "[]").poll();
				}
			}
		});
		new Thread(proceed).start();
		try {
			// State 2 with 3 table cards; no answer within 5 s means the dealer is stuck on the
			// held session.
			assertProceed(proceed.get(5, TimeUnit.SECONDS), 2, 3);
		} catch (TimeoutException e) {
			NativeDealerSession.reset(); // the hung table is left behind, the next tests open new ones
			fail("the dealer's proceed hangs");
		}
		dealer("exitApp", "[]");
	}

	@Test
	public void removedPlayerGetsQuitAndIsDisconnected() throws Exception {
		Phone anna = login(openTable(), "anna");
		// Removing a player sends it quit, closes its connection and lets the page hear
		// playerquit.
		dealer("removePlayer", "[\"anna\"]");
		assertEquals("quit", anna.read().getString("type"));
		assertNull(anna.read());
		JSONObject quit = dealer("dealerThrough", "[]");
		assertEquals("playerquit", quit.getString("type"));
		assertEquals("anna", quit.getString("nickname"));
		dealer("exitApp", "[]");
	}

	@Test
	public void nicknameInUseIsRefusedAndADroppedPlayerGetsItsCardsBack() throws Exception {
		String dealerId = openTable();
		Phone anna = login(dealerId, "anna");
		Phone ben = login(dealerId, "ben");
		dealer("startDealer", "[]");
		dealer("proceed", "[]");
		dealer("proceed", "[]");
		// Two proceeds leave three unread messages: the hand cards, state 1 and state 2.
		JSONObject cards = anna.read();
		anna.read();
		assertProceed(anna.read(), 2, 3);

		Phone second = new Phone(dealerId);
		second.send("{\"type\":\"login\",\"nickname\":\"anna\"}");
		JSONObject refused = second.read();
		assertEquals("loginfailed", refused.getString("type"));
		// Errorcode 1 is a nickname already in use; the refused phone then gets quit and is
		// disconnected.
		assertEquals("1", refused.getString("errorcode"));
		assertEquals("quit", second.read().getString("type"));
		assertNull(second.read());
		BlockingQueue<JSONObject> heard = page.call("DealerConnector", "dealerThrough", "[]");
		assertNull("the dealer hears nothing of the refused login", Page.next(heard, 300));
		dealer("proceed", "[]");
		assertProceed(anna.read(), 3, 4);

		// Closing the socket without quit still counts as leaving: the page hears playerquit.
		anna.close();
		JSONObject annaQuit = Page.next(heard, 10000);
		assertEquals("playerquit", annaQuit.getString("type"));
		assertEquals("anna", annaQuit.getString("nickname"));
		Phone back = login(dealerId, "anna");
		// Logging back in under the same nickname gives the same hand cards again, then the
		// current state.
		assertEquals(cards.toString(), back.read().toString());
		assertProceed(back.read(), 3, 4);

		ben.close();
		assertEquals("playerquit", dealer("dealerThrough", "[]").getString("type"));
		dealer("proceed", "[]");
		// ben dropped out, yet he stays among the players of the last state until the hand ends.
		assertEquals(2, dealer("proceed", "[]").getJSONArray("players").length());
		dealer("proceed", "[]");
		// The next hand starts with only the players still connected.
		assertEquals(1, NativeDealerSession.getInstance().getPlayers().size());
		assertNotNull(NativeDealerSession.getInstance().getPlayer("anna"));
		dealer("exitApp", "[]");
	}

	@Test
	public void aTableThatCannotListenIsRefusedAndOpeningAgainReplacesTheTable() throws Exception {
		// Holding port 6969 makes opening the table fail, which comes back as {error}.
		ServerSocket taken = new ServerSocket(6969);
		JSONObject refused = dealer("startDealerJoin", "[\"Table\"]");
		taken.close();
		assertTrue("port 6969 is taken", refused.has("error"));
		openTable();
		// Opening while a table is open replaces it; after exitApp nothing must listen at the
		// address any more.
		String dealerId = openTable();
		assertEquals("quit", dealer("exitApp", "[]").getString("type"));
		try {
			new Phone(dealerId);
			fail("the first table still listens");
		} catch (ConnectException e) {
			// closed
		}
	}
}
