package com.calnoza.shuffle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and does the page's part: makes the calls in the file that -Dvdealer.calls
 * names, one a line ("Service action [json args]"), and prints each call and its answer. In the args,
 * $dealerId stands for the address that startDealerJoin answered. Not a test (its name doesn't end in Test):
 * mvn -q test -Dtest=VdealerStart -Dvdealer.calls=dealer.calls
 */
@RunWith(RobolectricTestRunner.class)
public class VdealerStart {

	@Test
	public void start() throws Exception {
		Page page = new Page();
		// Until startDealerJoin has answered, $dealerId is replaced by the empty string.
		String dealerId = "";
		for (String line : Files.readAllLines(Paths.get(System.getProperty("vdealer.calls")))) {
			// At most three parts, so the JSON args may hold spaces; a blank line or a lone
			// service name is skipped.
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 2) continue;
			String args = call.length > 2 ? call[2].replace("$dealerId", dealerId) : "[]";
			System.out.println("> " + call[0] + " " + call[1] + " " + args);
			BlockingQueue<JSONObject> answers = page.call(call[0], call[1], args);
			if (answers == null) {
				System.out.println("< not handled");
				continue;
			}
			JSONObject answer = Page.next(answers, 20000);
			System.out.println("< " + answer);
			// Only an answer holding a dealerId replaces the one kept.
			if (answer != null) dealerId = answer.optString("dealerId", dealerId);
		}
		page.controller.pause().stop().destroy();
	}
}
