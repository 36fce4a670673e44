// Stand-in backend for the servers the apps call (which can't be had here): a JDK HttpServer on
// 127.0.0.1:80, reached through stubs/hosts. Each host name has a JSON file in stubs/backend/data
// whose "routes" say what a path does with the host's "data"; paths outside /mobile are files.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
	public static final Path DATA = Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
	private static HttpServer sServer;

	private Backend() {
	}

	public static synchronized void start() throws IOException {
		if (sServer != null)
			return;
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
	}

	static JsonObject site(String host) throws IOException {
		return JsonParser.parseString(Files.readString(DATA.resolve(host + ".json"))).getAsJsonObject();
	}

	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		JsonObject site = site(host);
		Map<String, String> params = params(exchange);
		JsonObject route = null;
		for (Map.Entry<String, JsonElement> entry : site.getAsJsonObject("routes").entrySet()) {
			// A route's "{id}" stands for one path segment, read as the "element" parameter.
			Matcher matcher = Pattern.compile(entry.getKey().replace("{id}", "([^/]+)")).matcher(path);
			if (matcher.matches()) {
				route = entry.getValue().getAsJsonObject();
				if (matcher.groupCount() > 0)
					params.put("element", matcher.group(1));
			}
		}
		if (route == null) {
			Path file = DATA.resolve("files").resolve(path.substring(1)).normalize();
			if (file.startsWith(DATA.resolve("files")) && Files.isRegularFile(file))
				reply(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
			else
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonElement answer = Routes.answer(site.getAsJsonObject("data"), route, params);
		if (answer == null)
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			reply(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Wraps a value as {"response": value}. */
	static JsonObject response(JsonElement value) {
		JsonObject object = new JsonObject();
		object.add("response", value);
		return object;
	}
}
