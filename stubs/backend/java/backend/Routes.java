// Part of the stand-in backend: what each kind of route answers, worked out from the host's data.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

final class Routes {
	private Routes() {
	}

	static JsonElement answer(JsonObject data, JsonObject route, Map<String, String> params) throws IOException {
		if (route.has("page"))
			return Backend.response(data.get(route.get("page").getAsString()));
		if (route.has("items")) {
			JsonObject items = new JsonObject();
			items.add("items", data.get(route.get("items").getAsString()));
			return Backend.response(items);
		}
		if (route.has("paged"))
			return page(data.getAsJsonArray(route.get("paged").getAsString()), route.get("size").getAsInt(), params.get("page"));
		if (route.has("detail")) {
			for (String name : route.get("detail").getAsString().split(",")) {
				JsonObject item = byId(data.getAsJsonArray(name), params.get("element"));
				if (item != null)
					return Backend.response(item);
			}
			return null;
		}
		if (route.has("filter")) {
			// The items whose field named by "by" equals that request parameter.
			String by = route.get("by").getAsString();
			JsonArray list = new JsonArray();
			for (JsonElement element : data.getAsJsonArray(route.get("filter").getAsString()))
				if (element.getAsJsonObject().get(by).getAsString().equals(params.get(by)))
					list.add(element);
			JsonObject response = new JsonObject();
			response.add("list", list);
			return Backend.response(response);
		}
		if (route.has("query"))
			return query(data, params);
		if (route.has("append")) {
			// Keeps each message as a line of JSON in the file the route names.
			Path file = Paths.get(route.get("append").getAsString()).toAbsolutePath();
			Files.createDirectories(file.getParent());
			Files.writeString(file, new Gson().toJson(params) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return Backend.response(new JsonPrimitive("ok"));
		}
		JsonObject user = null;
		for (JsonElement element : data.getAsJsonArray("users"))
			if (element.getAsJsonObject().get("login").getAsString().equals(params.get("login"))
					&& element.getAsJsonObject().get("password").getAsString().equals(params.get("password")))
				user = element.getAsJsonObject();
		if (user == null || route.has("sign")) {
			JsonObject error = new JsonObject();
			error.addProperty("message", user == null ? data.get("sign_error").getAsString() : "");
			JsonObject answer = new JsonObject();
			answer.add("error", error);
			return answer;
		}
		return Backend.response(user.getAsJsonObject("profile").get(route.get("profile").getAsString()));
	}

	static JsonObject byId(JsonArray items, String id) {
		for (JsonElement element : items)
			if (element.getAsJsonObject().get("id").getAsString().equals(id))
				return element.getAsJsonObject();
		return null;
	}

	/** One page of a list (pages count from 1), without the items' full text, with its meta. */
	static JsonObject page(JsonArray items, int size, String pageParam) {
		int pages = Math.max(1, (items.size() + size - 1) / size);
		int page = pageParam == null ? 1 : Math.min(Math.max(1, Integer.parseInt(pageParam)), pages);
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
			JsonObject row = items.get(i).getAsJsonObject().deepCopy();
			row.remove("text");
			list.add(row);
		}
		JsonObject response = new JsonObject();
		response.add("list", list);
		JsonObject answer = Backend.response(response);
		JsonObject meta = new JsonObject();
		meta.addProperty("pages_current", page);
		meta.addProperty("pages_amount", pages);
		answer.add("meta", meta);
		return answer;
	}

	/** gdata.php: the QUERY parameter names the data set, narrowed by its other parameters. */
	static JsonElement query(JsonObject data, Map<String, String> params) {
		String query = params.getOrDefault("QUERY", "");
		if (query.equals("districtGeoData")) {
			JsonArray houses = new JsonArray();
			JsonPrimitive program = new JsonPrimitive(params.getOrDefault("programs", ""));
			for (JsonElement element : data.getAsJsonArray("houses")) {
				JsonObject house = element.getAsJsonObject().deepCopy();
				boolean inProgram = house.getAsJsonArray("programs").contains(program);
				if (inProgram && house.remove("district").getAsString().equals(params.get("district")))
					houses.add(house);
			}
			JsonObject answer = new JsonObject();
			answer.add("houses", houses);
			return answer;
		}
		if (query.equals("GetTelSpr")) {
			JsonArray books = data.getAsJsonArray("phonebooks");
			if (!params.containsKey("id")) {
				JsonArray list = new JsonArray();
				for (JsonElement element : books) {
					JsonObject book = new JsonObject();
					book.add("id", element.getAsJsonObject().get("id"));
					book.add("name", element.getAsJsonObject().get("name"));
					list.add(book);
				}
				return list;
			}
			JsonObject book = byId(books, params.get("id"));
			if (book == null)
				return null;
			JsonObject answer = new JsonObject();
			answer.add("legend", data.get("legend"));
			answer.add("data", book.get("contacts"));
			return answer;
		}
		return data.get(query);
	}
}
