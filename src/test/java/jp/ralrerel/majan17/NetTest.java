/*
 * Covers the game's network use, with the Server rule's InfoServer acting as proxy: the notice
 * fetch at start, what a failed or short reply leaves behind, the links, and registering or
 * viewing the net ranking. Tests reach screens through Play.run key commands and read or set
 * MahjongView fields by reflection. They inspect the drawn bitmap through count. openRanking and
 * askServer are the shared path: the first goes from the title to the ranking, and the second
 * sends the request and requires the result screen, state 7.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.IntPredicate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The news check at start-up, the web links and the net ranking, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetTest {
	@Rule
	public Play.Server stand = new Play.Server();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host.
	 */
	Play host = new Play();

	/** Pixels in the box whose colour passes the test. */
	int count(int x0, int y0, int x1, int y1, IntPredicate colour) throws Exception {
		// The box is half-open: x runs from x0 to x1-1 and y from y0 to y1-1, so 140..330 by
		// 68..119 covers 190 by 51 pixels. The screen bitmap is fetched again for every pixel.
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += colour.test(host.screen().getPixel(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	/** Title → records (成績表示) → ranking screen of 初心者. */
	void openRanking() throws Exception {
		// Assumes the title cursor is on row 0; a test that moved it first would open a different
		// row.
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
	}

	/** 「登録」/「表示」, はい: the request goes out (states 14, 6) and its result shows (7). */
	void askServer() throws Exception {
		// DPAD_LEFT moves the answer to はい before DPAD_CENTER; the reply must be handled within
		// run's waits for the state check to pass.
		host.run("key SOFT_LEFT");
		host.run("key DPAD_LEFT");
		host.run("key DPAD_CENTER");
		assertEquals(7, host.field("screenState"));
	}

	String get(String url) throws Exception {
		// Opens the URL through the JVM's http proxy settings, the same ones the game's requests
		// follow, and reads the whole body as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void startFetchesTheNoticesAndTheMonthToAskAgain() throws Exception {
		host.start();
		assertEquals(0, host.field("screenState"));
		// Exactly one news request is made per start.
		assertEquals(1, stand.server.newsRequests);
		String[] notices = (String[]) host.field("miniNotices");
		assertEquals("お知らせ1\n新しい牌譜を公開しました", notices[0]);
		// Entries alternate text and link: the tenth notice's link sits at index 19.
		assertEquals("http://developer.example/news/10", notices[19]);
		LocalDate now = LocalDate.now();
		LocalDate next = now.plusMonths(1);
		// Months are kept as year*100+month, so December of year Y gives Y*100+12 and the next
		// month (Y+1)*100+1.
		assertEquals(now.getYear() * 100 + now.getMonthValue(), host.field("lastFetchMonth"));
		assertEquals(next.getYear() * 100 + next.getMonthValue(), host.field("nextFetchMonth"));
	}

	@Test
	public void failedCheckShowsItsMessageAndAKeyLeadsToTheTitle() throws Exception {
		// Stopping the server before start makes the notice fetch fail, and start stops at state
		// -3 instead of the title.
		stand.server.stop();
		host.start();
		assertEquals(-3, host.field("screenState"));
		// The white message, antialiased at this layout's scale: bright grey pixels.
		assertTrue(count(140, 68, 330, 119, c -> Color.red(c) > 200 && Color.red(c) == Color.blue(c)) > 100);
		host.run("key DPAD_CENTER");
		assertEquals(0, host.field("screenState"));
	}

	@Test
	public void aShortReplyFailsAndLeavesTheNoticesAndTheRankingAsTheyWere() throws Exception {
		// Every request gets the same reply, an OK with too few fields for the news or the ranking.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			byte[] body = "OK|202701|お知らせ1".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		// Points the JVM proxy at this server instead of the rule's, so the game's requests reach
		// it; port 0 let the system choose a free port.
		System.setProperty("http.proxyPort", "" + http.getAddress().getPort());
		host.start();
		assertEquals(-3, host.field("screenState"));
		// The failed fetch keeps no part of the short reply: the first notice stays empty.
		assertEquals("", ((String[]) host.field("miniNotices"))[0]);
		host.run("key DPAD_CENTER");
		// DPAD_CENTER has dismissed the error to the title, so the ranking path starts from cursor
		// 0.
		openRanking();
		askServer();
		assertEquals(-1, host.field("connectionStatus"));
		assertEquals(0, host.field("registeredCount"));
		http.stop(0);
	}

	@Test
	public void titleShowsAFetchedNoticeFromTheThirdLaunchOnAndATapOpensItsLink() throws Exception {
		host.start();
		// The value is set after start has drawn the title; the DPAD_DOWN that follows gives the
		// game loop 500 ms to draw with it.
		host.set("launchCount", 3);
		host.run("key DPAD_DOWN");
		// 「ミニお知らせ」 in yellow over the title's top left corner.
		assertTrue(count(133, 5, 201, 19, c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 80) > 20);
		String[] notices = (String[]) host.field("miniNotices");
		// noticeIndex points at a text entry, and the entry after it is that notice's link, which
		// the tap at 166,15 opens.
		assertEquals("お知らせ3\n新しい牌譜を公開しました", notices[(int) host.field("noticeIndex")]);
		host.run("tap 166 15");
		assertEquals(notices[(int) host.field("noticeIndex") + 1],
				shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void siteKeyOpensTheSiteInTheBrowser() throws Exception {
		host.start();
		host.run("key SOFT_LEFT");
		// Robolectric records the started intent instead of launching a browser.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://developer.example/", intent.getDataString());
	}

	@Test
	public void finishedMatchRegistersShowsItsRankAndLeavesAComment() throws Exception {
		host.start();
		// The last round is over with 32000 points: its select stores the score (state 109).
		((int[]) host.field("bankPoints"))[0] = 32000;
		// State 109 is set directly so that one DPAD_CENTER ends the match without playing it;
		// bankPoints[0] must hold the score before that.
		host.set("screenState", 109);
		host.run("key DPAD_CENTER");
		assertEquals(5, host.field("screenState"));
		// minScore is 1 on this screen and goes back to 0 once the result screen is left.
		assertEquals(1, host.field("minScore"));
		askServer();
		// connectionStatus is 1 for a registering request, against 0 for the view-only request
		// below. touchedAltIndex holds the rank, and the server keeps 32000 at index 1 of the
		// Majan17_1 list.
		assertEquals(1, host.field("connectionStatus"));
		assertEquals(1, host.field("touchedAltIndex"));
		assertEquals(32000, stand.server.rankings.get("Majan17_1").get(1).score);
		// Rank 1 may leave a comment: はい, and the dialog opens on the button's release.
		host.run("key DPAD_CENTER");
		assertEquals(14, host.field("screenState"));
		// run marks BUTTON_ keys as gamepad events, whose release the game sees.
		host.run("key BUTTON_B");
		// Types the text into the dialog's EditText and presses the positive button; the comment
		// reaches the server and the state moves to 10.
		host.run("dialog OK 初勝利です");
		assertEquals(10, host.field("screenState"));
		assertEquals(1, host.field("dialogButtons"));
		assertEquals("初勝利です", stand.server.rankings.get("Majan17_1").get(1).comment);
		host.run("key DPAD_CENTER");
		host.run("key SOFT_RIGHT");
		assertEquals(2, host.field("screenState"));
		assertEquals(0, host.field("minScore"));
	}

	@Test
	public void replyGivesRankTopThreeCountIdAndRecentRank() throws Exception {
		// Two players registered 40000 and 20000 before; the check codes are worked out by hand.
		get("http://ranking.example/app/Majan17/rankingreg.php?app=Majan17_1&score=3DY12160020100XU1&id=0");
		get("http://ranking.example/app/Majan17/rankingreg.php?app=Majan17_1&score=4DY1280020100XU1&id=0");
		// The two rows exist before the game starts, so the reply counts three players.
		host.start();
		((int[][]) host.field("highScores"))[0][0] = 31000;
		openRanking();
		askServer();
		assertEquals(2, host.field("touchedAltIndex"));
		assertEquals(false, host.field("rankOrLower"));
		assertEquals(3, host.field("registeredCount"));
		assertEquals(40000, host.field("netTop1"));
		assertEquals(31000, host.field("netTop2"));
		assertEquals(20000, host.field("netTop3"));
		assertEquals(3, ((int[]) host.field("rankingIds"))[0]);
		assertEquals(2, host.field("tileCount"));
		assertEquals(31000, ((int[]) host.field("registeredScores"))[0]);
	}

	@Test
	public void viewingRegistersNothingAndAFailedRequestShowsTheError() throws Exception {
		host.start();
		openRanking();
		askServer();
		// connectionStatus 0 and an empty Majan17_1 list on the server show that this request only
		// viewed.
		assertEquals(0, host.field("connectionStatus"));
		assertEquals(0, stand.server.rankings.get("Majan17_1").size());
		host.run("key DPAD_CENTER");
		int id = ((int[]) host.field("rankingIds"))[0];
		// The server stops after the first id has been kept, so the second request fails and must
		// leave rankingIds unchanged.
		stand.server.stop();
		// はい stays chosen from the first request.
		host.run("key SOFT_LEFT");
		host.run("key DPAD_CENTER");
		assertEquals(7, host.field("screenState"));
		assertEquals(-1, host.field("connectionStatus"));
		assertEquals(id, ((int[]) host.field("rankingIds"))[0]);
		// The red 「エラー」 line (board y 138).
		assertTrue(count(208, 115, 262, 136, c -> Color.red(c) > 200 && Color.green(c) < 80) > 0);
		// Back from the records screen's ranking leads to the title.
		host.run("key DPAD_CENTER");
		host.run("key SOFT_RIGHT");
		assertEquals(0, host.field("screenState"));
	}

	@Test
	public void checkCodesOfTheGameDecodeToTheirScoreAndAlteredOnesAreRefused() throws Exception {
		host.start();
		// Each score, including -1, 0 and a six-digit one, is encoded 20 times, so every call's
		// code, not just one, must decode back to its score.
		for (int score : new int[] {-1, 0, 8000, 25000, 123456}) {
			for (int i = 0; i < 20; i++) {
				assertEquals(Integer.valueOf(score), InfoServer.decode((String) host.call("makeCheckCode", score)));
			}
		}
		// A fixed code decodes to 5, and each of the next three, changed in one character, must
		// decode to null.
		assertEquals(Integer.valueOf(5), InfoServer.decode("3DY3250157XU2"));
		assertNull(InfoServer.decode("3DY3250167XU2"));
		assertNull(InfoServer.decode("4DY3250157XU2"));
		assertNull(InfoServer.decode("3DY3250157XU3"));
		// The server refuses the altered code with its FAILED reply, so registration applies the
		// same check.
		assertEquals(InfoServer.FAILED,
				get("http://ranking.example/app/Majan17/rankingreg.php?app=Majan17_1&score=3DY3250167XU2&id=0"));
	}
}
