/*
 * Checks that starting the service with saved Twitter credentials fills the news-feed and message
 * pages from the home and mentions timelines, and that without credentials no request is sent. One
 * HTTP server, started once for the class, records each request in calls and answers by path
 * suffix with fixed JSON. resetSession clears those records and the singleton session's fields
 * before each test, so every test begins unsigned and with an empty record.
 */
package com.calmenia.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calmenia.InAppService;
import com.calmenia.SdkTest;
import com.calmenia.UpdateStatusActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import twitter4j.util.TimeSpanConverter;

/** The Twitter pages and the tweet, with Twitter's REST API on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends SdkTest {
	/**
	 * Copy-on-write because the server's handler thread appends while the test thread reads; each
	 * entry is method, path, Authorization header and URL-decoded body, joined by spaces.
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<>();
	private static HttpServer twitter;

	/** twitter4j reads its base URL once, when its configuration first loads: one server for all. */
	@BeforeClass
	public static void startTwitter() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back when the base URL
		// property is set.
		twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		twitter.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The Authorization header carries the OAuth parameters, which is how the first test
			// sees the saved token; a request without the header records the text "null".
			calls.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
					+ " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
			// Picks the answer by path suffix: verify_credentials gets a user, home and mentions
			// each get a one-element array, and any other path, such as a status update, gets a
			// single status by "me".
			byte[] body = (path.endsWith("verify_credentials.json") ? user("me")
					: path.endsWith("home_timeline.json") ? "[" + status("alice", "Hello from Alice") + "]"
					: path.endsWith("mentions_timeline.json") ? "[" + status("bob", "Hi @me") + "]"
					: status("me", "posted")).getBytes(UTF_8);
			// The length sent is the UTF-8 byte count of the body, not its character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		twitter.start();
		System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitter.getAddress().getPort() + "/");
	}

	private static String user(String name) {
		// The id is the name's length, for example 2 for "me", so distinct test users get distinct
		// ids without a counter.
		return "{\"id\":" + name.length() + ",\"screen_name\":\"" + name + "\",\"name\":\"" + name + "\"}";
	}

	private static String status(String name, String text) {
		return "{\"id\":1,\"text\":\"" + text + "\",\"created_at\":\"Mon Jan 05 10:00:00 +0000 2015\",\"user\":"
				+ user(name) + "}";
	}

	@Before
	public void resetSession() {
		calls.clear();
		// The session is a singleton that outlives a test, so a client or timeline built earlier
		// would otherwise be reused.
		TwitterSession.getInstance().twitter = null;
		TwitterSession.getInstance().timeline = null;
		TwitterSession.getInstance().authorized = false;
	}

	private static void saveToken() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("twitter_consumer_key", "key")
				.putString("twitter_consumer_secret", "secret").putString("twitter_access_token", "token-1")
				.putString("twitter_access_secret", "token-secret").commit();
	}

	@Test
	public void startLoadsTimelineAndMentionsOntoThePages() throws Exception {
		saveToken();
		InAppService service = startService(512345, 345); // PeriodicRunner(service, 1)
		await(() -> service.messageItems[0].textView.getText().toString().equals("@bob: Hi @me"));
		assertEquals("@alice: Hello from Alice", service.newsFeedItems[0].textView.getText().toString());
		// The epoch milliseconds that the created_at text carried by every served status parses
		// to.
		Date created = new Date(1420452000000L);
		assertEquals(created, service.newsFeedItems[0].date);
		assertEquals(created, service.messageItems[0].date);
		// The expected label is computed at run time from the same instant, so the check does not
		// depend on the clock.
		assertEquals(new TimeSpanConverter().toTimeSpanString(created),
				service.messageItems[0].timeView.getText().toString());
		assertEquals("Twitter: signed in", service.stateView.getText().toString());
		// The first recorded request must be signed with the saved access token; passing the entry
		// as the message shows it on failure.
		assertTrue(calls.get(0), calls.get(0).contains("oauth_token=\"token-1\""));
	}

	@Test
	public void withoutSavedTokenTheTaskOnlyLogs() throws Exception {
		InAppService service = startService(512345, 345);
		// Waiting for the task's log line shows the task ran; the checks below then prove it sent
		// nothing and signed nothing in.
		await(() -> !ShadowLog.getLogsForTag("MISHEL").isEmpty());
		assertTrue(calls.isEmpty());
		assertFalse(TwitterSession.getInstance().authorized);
		assertEquals("", service.stateView.getText().toString());
	}
}
