/*
 * Stand-in for the game's rank server, http://www.rankserver.example/game/ (a game's server, not
 * rebuilt here): a plain in-memory HTTP server that answers the three requests GlobalRank sends.
 *   get1.php?gameid&gamename&gamescore&gamemac  stores that player's score for that game
 *   gettop10.php?gameid&gamemac                 up to ten lines "rank,score,name,mac", best first
 *   get10.php?gameid&gamemac                    up to ten such lines around that player's place
 * GlobalRank's URL stays as it is: the JVM's http.proxyHost/http.proxyPort point it here.
 * Run on its own: java -cp target/classes rankserver.RankServer [port]
 */
package rankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RankServer {
	private static final class Entry {
		final String mac;
		String name;
		int score;

		Entry(String mac) {
			this.mac = mac;
		}
	}

	/** Each game's players, in the order they first submitted. */
	private final Map<String, List<Entry>> mGames = new HashMap<String, List<Entry>>();
	private final HttpServer mServer;

	private RankServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/game/", this::handle);
		mServer.start();
	}

	/** Starts a server on 127.0.0.1 at the port (0 picks a free one). */
	public static RankServer start(int port) throws IOException {
		return new RankServer(port);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String page = path.substring(path.lastIndexOf('/') + 1);
		String game = query.get("gameid");
		String mac = query.get("gamemac");
		String body;
		if (page.equals("get1.php")) {
			body = submit(game, mac, query.get("gamename"), Integer.parseInt(query.get("gamescore")));
		} else if (page.equals("gettop10.php")) {
			body = lines(game, 0);
		} else if (page.equals("get10.php")) {
			body = lines(game, placeOf(game, mac) - 4);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String submit(String game, String mac, String name, int score) {
		List<Entry> players = mGames.computeIfAbsent(game, g -> new ArrayList<Entry>());
		Entry entry = null;
		for (Entry e : players) {
			if (e.mac.equals(mac)) {
				entry = e;
			}
		}
		if (entry == null) {
			entry = new Entry(mac);
			players.add(entry);
		}
		entry.name = name;
		entry.score = score;
		return "1\n";
	}

	/** The game's players, best first; equal scores keep the order in which they first came. */
	private List<Entry> ranking(String game) {
		List<Entry> sorted = new ArrayList<Entry>(mGames.getOrDefault(game, new ArrayList<Entry>()));
		sorted.sort((a, b) -> Integer.compare(b.score, a.score));
		return sorted;
	}

	/** The player's index in the ranking; a player with no score stands after everyone. */
	private synchronized int placeOf(String game, String mac) {
		List<Entry> sorted = ranking(game);
		for (int i = 0; i < sorted.size(); i++) {
			if (sorted.get(i).mac.equals(mac)) {
				return i;
			}
		}
		return sorted.size();
	}

	/** Up to ten lines from the given index, moved back so that ten are given where there are. */
	private synchronized String lines(String game, int from) {
		List<Entry> sorted = ranking(game);
		int start = Math.max(0, Math.min(from, sorted.size() - 10));
		StringBuilder out = new StringBuilder();
		for (int i = start; i < Math.min(start + 10, sorted.size()); i++) {
			Entry e = sorted.get(i);
			out.append(i + 1).append(',').append(e.score).append(',').append(e.name).append(',').append(e.mac).append('\n');
		}
		return out.toString();
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		RankServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("rank server stand-in on 127.0.0.1:" + server.port());
	}
}
