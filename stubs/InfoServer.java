// Stand-in for the game's two web services, not the real ones: the news server (getinfo.php: the
// mini-notices and the month to ask again) and the net ranking server (rankingreg.php: view or
// register a score, issue ids, keep comments). It listens on the loopback interface only; the
// game's URLs stay as they are and reach it through the JVM's http.proxyHost/http.proxyPort.
// Replies are computed from the requests it has received and kept in memory.
// Alone: java stubs/InfoServer.java [port]
package jp.ralrerel.majan17;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoServer {
	static final String FAILED = "NG|0|0|0|0|0|0|0|0";

	/** One registered player of a ranking. */
	static class Entry {
		int score;
		String comment = "";
		/** Order of the last registration, for the rank among the latest 100. */
		int seq;
	}

	private final HttpServer http;
	/** Ranking name (app=Majan17_1..3) to its players by id. */
	final Map<String, Map<Integer, Entry>> rankings = new HashMap<>();
	private int lastId;
	private int lastSeq;
	int newsRequests;

	public InfoServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (int level = 1; level <= 3; level++) {
			rankings.put("Majan17_" + level, new HashMap<>());
		}
		http.createContext("/common/getinfo.php", this::news);
		http.createContext("/app/Majan17/rankingreg.php", this::ranking);
		http.start();
	}

	/** Points this JVM's plain HTTP at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + http.getAddress().getPort());
	}

	public void stop() {
		http.stop(0);
	}

	/** OK, the month to ask again, then ten notices, each with its link. */
	private synchronized void news(HttpExchange ex) throws IOException {
		newsRequests++;
		LocalDate next = LocalDate.now().plusMonths(1);
		StringBuilder reply = new StringBuilder("OK|" + (next.getYear() * 100 + next.getMonthValue()));
		for (int i = 1; i <= 10; i++) {
			reply.append("|お知らせ").append(i).append("\n新しい牌譜を公開しました|http://developer.example/news/").append(i);
		}
		send(ex, reply.toString());
	}

	/**
	 * app, score (a check code), id, getonly, comment: registers the score (or only looks), stores
	 * a comment, and answers OK|rank|rank is a lower bound|count|top1|top2|top3|id|rank among the
	 * latest 100.
	 */
	private synchronized void ranking(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		Map<Integer, Entry> players = rankings.get(q.get("app"));
		Integer score = decode(q.getOrDefault("score", ""));
		int id;
		try {
			id = Integer.parseInt(q.getOrDefault("id", "0"));
		} catch (NumberFormatException e) {
			id = 0;
		}
		Entry mine = players == null ? null : players.get(id);
		if (score == null || players == null || q.containsKey("comment") && mine == null) {
			send(ex, FAILED);
			return;
		}
		if (q.containsKey("comment")) {
			mine.comment = q.get("comment");
		} else if (!"on".equals(q.get("getonly"))) {
			if (mine == null) {
				mine = new Entry();
				mine.score = score;
				players.put(id = ++lastId, mine);
			}
			mine.score = Math.max(mine.score, score);
			mine.seq = ++lastSeq;
		}
		List<Entry> all = new ArrayList<>(players.values());
		all.sort((a, b) -> b.score - a.score);
		List<Entry> latest = new ArrayList<>(players.values());
		latest.sort((a, b) -> b.seq - a.seq);
		latest = latest.subList(0, Math.min(100, latest.size()));
		int rank = mine == null ? 0 : rankOf(mine, all);
		int recent = mine == null || !latest.contains(mine) ? 0 : rankOf(mine, latest);
		StringBuilder reply = new StringBuilder("OK|" + Math.min(rank, 100) + "|" + (rank > 100 ? 1 : 0) + "|" + all.size());
		for (int i = 0; i < 3; i++) {
			reply.append('|').append(i < all.size() ? all.get(i).score : 0);
		}
		send(ex, reply.append('|').append(id).append('|').append(recent).toString());
	}

	/** 1 + the number of players with a higher score. */
	private static int rankOf(Entry mine, List<Entry> players) {
		int rank = 1;
		for (Entry e : players) {
			if (e.score > mine.score) {
				rank++;
			}
		}
		return rank;
	}

	/**
	 * The score of a check code "c%10 DY digits XU c/10", c the digit sum of the digits leadDigit,
	 * multiplier, encodedSeed, offset and tailDigit (one, one, any, two and one digits), encodedSeed
	 * = (2 * score + offset) * multiplier; null when it does not check out.
	 */
	static Integer decode(String code) {
		int dy = code.indexOf("DY");
		int xu = code.indexOf("XU");
		if (dy != 1 || xu < 0) {
			return null;
		}
		String d = code.substring(dy + 2, xu);
		int n = d.length();
		int sum = 0;
		for (int i = 0; i < n; i++) {
			if (!Character.isDigit(d.charAt(i))) {
				return null;
			}
			sum += d.charAt(i) - '0';
		}
		if (n < 6 || n > 18 || !code.equals(sum % 10 + "DY" + d + "XU" + sum / 10)) {
			return null;
		}
		int multiplier = d.charAt(1) - '0';
		long encodedSeed = Long.parseLong(d.substring(2, n - 3));
		int offset = Integer.parseInt(d.substring(n - 3, n - 1));
		if (multiplier == 0 || offset < 10 || encodedSeed % multiplier != 0
				|| (encodedSeed / multiplier - offset) % 2 != 0) {
			return null;
		}
		return (int) ((encodedSeed / multiplier - offset) / 2);
	}

	private static void send(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		InfoServer server = new InfoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("InfoServer on port " + server.http.getAddress().getPort());
	}
}
