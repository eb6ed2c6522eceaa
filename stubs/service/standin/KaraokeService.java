package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the karaoke service that the player talks to, which can't be had here: one HTTP
 * server on this machine, at the address of the build setting service.url.
 * <ul>
 * <li>api/pair, the pairing check: a non-empty session id is a signed-in user, answered "pair"
 * with a pair id kept per session, which pairs the posting player; any other request, or a session
 * in unpaired, is answered "none".</li>
 * <li>api/update, the update check: "update" with a download link when the posted version code is
 * lower than that of the APK file the service was started with (read by aapt), "latest" otherwise;
 * download/ serves that file.</li>
 * <li>signalr/, a SignalR 2 hub over server-sent events (negotiate, connect, send, abort): it keeps
 * which connection is which player, passes a phone's pair request on to the player holding that
 * pair id, and keeps the pairs that players accept, report and cancel.</li>
 * </ul>
 */
public final class KaraokeService {
	private static final String UTF8 = StandardCharsets.UTF_8.name();

	/** Each form posted to api/: path, then body. */
	public final List<String> posts = new CopyOnWriteArrayList<>();
	/** Each hub invocation: method, then arguments. */
	public final List<String> calls = new CopyOnWriteArrayList<>();
	/** Player id to the client id it is paired with. */
	public final Map<String, String> pairs = new ConcurrentHashMap<>();
	/** Sessions whose user has no pairing: the pairing check answers them "none". */
	public final Set<String> unpaired = ConcurrentHashMap.newKeySet();
	/** Each hub connection that was stopped (signalr/abort). */
	public final List<String> aborted = new CopyOnWriteArrayList<>();
	/** How long the hub takes to answer a negotiate, in milliseconds, as a slow hub does. */
	public volatile long hubDelay;

	private final Map<String, String> sessionPairIds = new ConcurrentHashMap<>();
	private final Map<String, String> pairIdPlayers = new ConcurrentHashMap<>();
	private final Map<String, String> connectionPlayers = new ConcurrentHashMap<>();
	private final Map<String, OutputStream> eventStreams = new ConcurrentHashMap<>();
	private final AtomicInteger lastId = new AtomicInteger();
	private final String baseUrl;
	private final File apk;
	private final int apkVersion;
	private final HttpServer server;
	private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();

	private KaraokeService(String baseUrl, File apk) throws IOException, InterruptedException {
		this.baseUrl = baseUrl;
		this.apk = apk;
		Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
		Matcher version = Pattern.compile("versionCode='(\\d+)'").matcher(new String(aapt.getInputStream().readAllBytes(), UTF8));
		aapt.waitFor();
		apkVersion = version.find() ? Integer.parseInt(version.group(1)) : 0;
		server = HttpServer.create(new InetSocketAddress(URI.create(baseUrl).getHost(), URI.create(baseUrl).getPort()), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Serves at baseUrl (ending in "/"), offering apk as the newest version. */
	public static KaraokeService start(String baseUrl, File apk) throws IOException, InterruptedException {
		KaraokeService service = new KaraokeService(baseUrl, apk);
		service.server.start();
		service.keepAlive.scheduleAtFixedRate(() -> service.eventStreams.keySet().forEach(id -> service.push(id, "{}")), 5, 5, TimeUnit.SECONDS);
		return service;
	}

	public void stop() {
		keepAlive.shutdownNow();
		eventStreams.keySet().forEach(this::close);
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), UTF8));
		String connection = query.get("connectionId");
		if (path.startsWith("/api/")) {
			posts.add(path + " " + body);
		}
		if (path.equals("/api/pair")) {
			reply(exchange, 200, pairCheck(body).toString());
		} else if (path.equals("/api/update")) {
			reply(exchange, 200, updateCheck(body).toString());
		} else if (path.equals("/download/" + apk.getName())) {
			exchange.sendResponseHeaders(200, apk.length());
			exchange.getResponseBody().write(Files.readAllBytes(apk.toPath()));
			exchange.close();
		} else if (path.equals("/signalr/negotiate")) {
			pause(hubDelay);
			String id = UUID.randomUUID().toString();
			// A real SignalR 2 server sends a ConnectionToken that differs from the ConnectionId;
			// this stub uses one UUID for both.
			reply(exchange, 200, "{\"Url\":\"/signalr\",\"ConnectionToken\":\"" + id + "\",\"ConnectionId\":\"" + id
					+ "\",\"KeepAliveTimeout\":20.0,\"DisconnectTimeout\":30.0,\"TryWebSockets\":false,\"ProtocolVersion\":\"1.3\"}");
		} else if (path.equals("/signalr/connect") && connection != null) {
			// signalr4j's ServerSentEventsTransport keeps this request's future only once it has sent
			// the request, and loses an answer that comes before: answer after a network's delay.
			pause(50);
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			eventStreams.put(connection, exchange.getResponseBody());
			push(connection, "initialized");
		} else if (path.equals("/signalr/send") && eventStreams.containsKey(connection)) {
			reply(exchange, 200, invoke(connection, new JsonParser().parse(body.get("data")).getAsJsonObject()));
		} else if (path.equals("/signalr/abort")) {
			aborted.add(connection);
			close(connection);
			reply(exchange, 200, "");
		} else {
			reply(exchange, 404, "");
		}
	}

	private JsonObject pairCheck(Map<String, String> form) {
		JsonObject answer = new JsonObject();
		String session = form.get("sessionid");
		if (session == null || session.isEmpty() || unpaired.contains(session)) {
			answer.addProperty("request", "none");
			return answer;
		}
		String pairId = sessionPairIds.computeIfAbsent(session, s -> "P" + lastId.incrementAndGet());
		pairIdPlayers.put(pairId, form.get("deviceid"));
		pairs.put(form.get("deviceid"), pairId);
		answer.addProperty("request", "pair");
		answer.addProperty("devicename", form.get("devicename"));
		answer.addProperty("pairid", pairId);
		answer.addProperty("extra", form.get("appversion"));
		return answer;
	}

	private JsonObject updateCheck(Map<String, String> form) {
		JsonObject answer = new JsonObject();
		String version = form.getOrDefault("versioncode", "");
		boolean newer = version.matches("\\d+") && Integer.parseInt(version) < apkVersion;
		answer.addProperty("status", newer ? "update" : "latest");
		if (newer) {
			answer.addProperty("link", baseUrl + "download/" + apk.getName());
		}
		return answer;
	}

	/** Runs one hub method for a connection and answers with the invocation's id. */
	private String invoke(String connection, JsonObject invocation) {
		String method = invocation.get("M").getAsString();
		List<String> args = new ArrayList<>();
		for (JsonElement arg : invocation.getAsJsonArray("A")) {
			args.add(arg.isJsonNull() ? null : arg.getAsString());
		}
		calls.add(method + " " + args);
		String player = connectionPlayers.get(connection);
		switch (method.toLowerCase()) {
		case "registerplayer":
			connectionPlayers.put(connection, args.get(0));
			break;
		case "reportpair":
			connectionPlayers.put(connection, args.get(0));
			pairs.put(args.get(0), args.get(1));
			break;
		case "requestpair": // from a phone: pair id, its client id, its device name
			pairRequest(connection, args.get(0), args.get(1), args.get(2));
			break;
		case "acceptpair":
			if (player != null) {
				pairs.put(player, args.get(1));
			}
			break;
		case "cancelpair":
			pairs.remove(args.get(0), args.get(1));
			break;
		default: // declinepair, refusepair: nothing is paired
		}
		return "{\"I\":\"" + invocation.get("I").getAsString() + "\"}";
	}

	/** Sends the pair request event to the player that got pairId, naming the phone's connection. */
	private void pairRequest(String phone, String pairId, String clientId, String deviceName) {
		JsonArray args = new JsonArray();
		args.add(phone);
		args.add(clientId);
		args.add(deviceName);
		JsonObject event = new JsonObject();
		event.addProperty("H", "PlayerHub");
		event.addProperty("M", "pairRequest");
		event.add("A", args);
		JsonObject message = new JsonObject();
		message.addProperty("C", "m" + lastId.incrementAndGet());
		message.add("M", new JsonArray());
		message.getAsJsonArray("M").add(event);
		String target = pairIdPlayers.get(pairId);
		connectionPlayers.forEach((connection, player) -> {
			if (player.equals(target)) {
				push(connection, message.toString());
			}
		});
	}

	private void push(String connection, String data) {
		OutputStream stream = eventStreams.get(connection);
		if (stream == null) {
			return; // closed meanwhile
		}
		try {
			synchronized (stream) {
				stream.write(("data: " + data + "\n\n").getBytes(UTF8));
				stream.flush();
			}
		} catch (IOException e) {
			close(connection);
		}
	}

	private void close(String connection) {
		OutputStream stream = connection == null ? null : eventStreams.remove(connection);
		if (stream == null) {
			return;
		}
		connectionPlayers.remove(connection);
		try {
			stream.close();
		} catch (IOException e) {
			// the player is gone already
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String field : encoded.split("&")) {
				String[] pair = field.split("=", 2);
				fields.put(URLDecoder.decode(pair[0], UTF8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF8) : "");
			}
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
