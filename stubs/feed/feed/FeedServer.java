/*
 * Stand-in for the portal's servers, which can't be had here: the mobile feed
 * (http://www.news-portal.example/mobile/...), its image resizers (imageresizer.example, images.example)
 * and the vendor's log collector (logs.vendor.example). One HTTP listener on port 80 of the address the
 * hosts file gives www.news-portal.example serves them all, answering from stubs/feed/data/feed.json and
 * the images beside it: lists filtered, searched and paged, logins checked, users, subscriptions,
 * feedback and logs kept in memory, sync changes computed from the records' times, images scaled.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class FeedServer {

	private static final Path DATA = Paths.get("stubs", "feed", "data");
	private static final int PAGE = 10;
	private static final List<String> SPECTYPES = Arrays.asList("INTW", "PSFN", "KJK1", "KJK2", "PPOS", "IFCS");
	private static final String[] FILTERS = { "sgid_is", "es", "terId", "ft", "site_i" };
	private static final String DOCUMENT = "id,sgid_is,spectype_s,title,line,published,source,image,image_author,image_quality";
	private static final String EVENT = "id,sgid_is,es,title,starts,ends,published,source,image,image_author,image_quality,terId";
	private static final String COMPANY = "id,name,full_name,city,post,address,person,phone,fax,website,email,mb,pib,belex,"
			+ "main_activity,description,finances,credit_rating,credit_source,logo";
	/** Offline tables the app syncs: table name, data list, columns (Article, Event and Tender models). */
	private static final String[][] SYNC_TABLES = {
		{ "articles", "documents", DOCUMENT.substring(3) + ",text" },
		{ "events", "events", EVENT.substring(3) + ",text" },
		{ "tenders", "tenders", EVENT.substring(3) + ",text" },
	};
	private static final DateTimeFormatter SYNC_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** The data file, with registered users added and subscriptions, feedback and logs kept. */
	private static JSONObject mData;

	private FeedServer() {
	}

	/** Starts the server once per JVM (the mark is a system property, so other class loaders see it too). */
	public static void start() {
		synchronized(System.getProperties()) {
			if(System.getProperty("feed.server") != null) return;
			try {
				mData = new JSONObject(new String(Files.readAllBytes(DATA.resolve("feed.json")), StandardCharsets.UTF_8));
				for(String kept : new String[] { "feedback", "logs" }) mData.put(kept, new JSONArray());
				mData.put("subscriptions", new JSONObject());
				InetAddress address = InetAddress.getByName("www.news-portal.example");
				HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
				server.createContext("/", FeedServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread thread = new Thread(r, "feed-server");
					thread.setDaemon(true);
					return thread;
				}));
				// The dispatcher thread takes its daemon state from the thread that starts it.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				System.setProperty("feed.server", address.getHostAddress());
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The stored subscription of a registration id to a type (1 on, 0 off, -1 none), for tests to check what reached the server. */
	public static int subscription(String registrationId, int type) throws Exception {
		return mData.getJSONObject("subscriptions").optInt(registrationId + "/" + type, -1);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if(path.startsWith("/mobile/")) {
				body = feed(path.substring(8), params, exchange.getRemoteAddress().getAddress().getHostAddress());
			} else if(path.equals("/json/tools/logs/__capture")) {
				keep("logs", params);
				body = new JSONObject().put("success", true).toString().getBytes(StandardCharsets.UTF_8);
			} else if(path.matches("/images/[\\w-]+\\.png")) {
				body = Files.readAllBytes(DATA.resolve(path.substring(1)));
				type = "image/png";
			} else if(path.equals("/") && params.containsKey("size") && !params.getOrDefault("src", "").isEmpty()) {
				body = resize(params);
				type = "image/png";
			} else body = null;
		} catch(Exception e) {
			e.printStackTrace();
			body = null;
			status = 500;
		}
		if(body == null) {
			body = new byte[0];
			if(status == 200) status = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** One feed service; null for an unknown one. */
	private static byte[] feed(String service, Map<String, String> p, String ip) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject meta = new JSONObject().put("ip", ip).put("error", "");
		answer.put("meta", meta);
		synchronized(mData) {
			JSONObject user = find("users", p.get("user"));
			switch(service) {
			case "documentList.php":
				list(answer, "documents", DOCUMENT, p, null);
				break;
			case "singleCompanyRelatedDocuments.php":
				if(find("companies", p.get("id")) == null) meta.put("error", "404");
				list(answer, "documents", DOCUMENT, p, related(p.get("id")));
				break;
			case "eventList.php":
			case "tenderList.php":
				String kind = service.startsWith("event") ? "events" : "tenders";
				list(answer, kind, EVENT, p, null);
				break;
			case "myEvents.php":
			case "myTenders.php":
				kind = service.startsWith("myEvents") ? "events" : "tenders";
				if(user == null) meta.put("error", "401");
				list(answer, kind, EVENT, p, user == null ? new JSONArray() : user.getJSONArray(kind));
				break;
			case "searchCompanies.php":
				list(answer, "companies", "id,name,city,logo", p, null);
				break;
			case "singleDocument.php":
				JSONObject item = find("documents", p.get("id"));
				if(item == null) meta.put("error", "404");
				else if(item.optBoolean("members") && user == null) meta.put("error", "401");
				else answer.put("document", pick(item, DOCUMENT + ",text", ""));
				break;
			case "singleEvent.php":
			case "singleTender.php":
				kind = service.equals("singleEvent.php") ? "event" : "tender";
				item = find(kind + "s", p.get("id"));
				if(item == null) meta.put("error", "404");
				else answer.put(kind, pick(item, EVENT + ",text", ""));
				break;
			case "singleCompanyGeneral.php":
				item = find("companies", p.get("id"));
				if(item == null) meta.put("error", "404");
				else if(user == null) meta.put("error", "401");
				else answer.put("company", pick(item, COMPANY, "").put("news", related(item.getString("id")).length() > 0));
				break;
			case "loginService.php":
				JSONObject found = null;
				for(JSONObject u : all("users")) {
					boolean named = u.getString("username").equalsIgnoreCase(p.getOrDefault("username", ""))
							|| u.getString("email").equalsIgnoreCase(p.getOrDefault("username", ""));
					if(named && u.getString("password").equals(p.get("password"))) found = u;
				}
				answer.put("login", new JSONObject().put("success", found != null)
						.put("message", found != null ? "" : "Wrong username or password.")
						.put("user_id", found != null ? found.getInt("id") : 0));
				break;
			case "registerService.php":
				answer.put("register", register(p));
				break;
			case "recoveryService.php":
				boolean known = byEmail(p.getOrDefault("email", "")) != null;
				answer.put("recovery", new JSONObject().put("success", known)
						.put("message", known ? "The instructions have been sent to " + p.get("email") + "." : "No account uses this email address."));
				break;
			case "subscriptionsService.php":
				String typeS = p.getOrDefault("type_s", "");
				boolean valid = (typeS.equals("2") || typeS.equals("4")) && p.getOrDefault("subscription", "").matches("[01]");
				if(valid) mData.getJSONObject("subscriptions").put(p.get("registration_id") + "/" + typeS, Integer.parseInt(p.get("subscription")));
				answer.put("subscription", new JSONObject().put("success", valid).put("status", valid ? Integer.parseInt(p.get("subscription")) : 0));
				break;
			case "feedback.php":
				boolean filled = !p.getOrDefault("message", "").trim().isEmpty();
				if(filled) keep("feedback", p);
				answer.put("feedback", new JSONObject().put("success", filled)
						.put("message", filled ? "Thank you for your feedback." : "The message is empty."));
				break;
			default:
				if(!service.startsWith("sync/time:")) return null;
				meta.put("error", JSONObject.NULL);
				answer.put("appversion", mData.getJSONObject("appversion")).put("message", "");
				answer.put("sync", sync(service.substring(10).replaceAll("[^0-9]", "")));
			}
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Puts under the kind the page at offset of the kind's items (or of those whose ids are given) that match
	 * the params, ordered as the portal orders them, and on the first page of public lists the adverts.
	 */
	private static void list(JSONObject answer, String kind, String fields, Map<String, String> p, JSONArray ids) throws Exception {
		List<JSONObject> items = new ArrayList<>();
		for(JSONObject item : all(kind)) {
			if(ids == null ? matches(item, p) : contains(ids, item.getString("id"))) items.add(item);
		}
		if(kind.equals("companies")) items.sort(Comparator.comparing(item -> item.optString("name")));
		else if(kind.equals("documents")) {
			items.sort(Comparator.comparing((JSONObject item) -> item.optString("published")).reversed());
			// Special articles come in blocks, one type after another.
			if("*".equals(p.get("spectype_s"))) items.sort(Comparator.comparing(item -> SPECTYPES.indexOf(item.optString("spectype_s"))));
		} else items.sort(Comparator.comparing(item -> item.optString("starts")));
		int offset = p.getOrDefault("offset", "").matches("\\d+") ? Integer.parseInt(p.get("offset")) : 0;
		// The app counts the first page's adverts among the rows it has listed.
		if(offset > 0 && ids == null && !kind.equals("companies")) offset = Math.max(0, offset - mData.getJSONArray("adverts").length());
		JSONArray page = new JSONArray();
		for(int i = offset; i < Math.min(items.size(), offset + PAGE); i++) page.put(pick(items.get(i), fields, ""));
		answer.put(kind, page);
		if(!kind.equals("companies")) answer.put("adverts", offset == 0 && ids == null ? mData.getJSONArray("adverts") : new JSONArray());
	}

	private static boolean matches(JSONObject item, Map<String, String> p) throws Exception {
		for(String key : FILTERS) {
			String value = p.getOrDefault(key, "");
			// 0 (or "all") asks for every value; territory 1 of events and tenders is every territory.
			boolean any = value.matches("|0|all") || (key.equals("terId") && value.equals("1"));
			if(item.has(key) && !any && !item.getString(key).equals(value)) return false;
		}
		String spectype = p.get("spectype_s");
		if(spectype != null && (spectype.equals("*") ? item.optString("spectype_s").isEmpty() : !item.optString("spectype_s").equals(spectype))) return false;
		String term = p.getOrDefault("term", "").trim().toLowerCase();
		return (item.optString("title") + "\n" + item.optString("name")).toLowerCase().contains(term);
	}

	/** The changes after the time (yyyyMMddHHmmss) of the offline tables, from the records' times. */
	private static JSONObject sync(String since) throws Exception {
		JSONArray tables = new JSONArray();
		int changes = 0;
		for(String[] table : SYNC_TABLES) {
			JSONArray records = new JSONArray();
			JSONArray items = mData.getJSONArray(table[1]);
			for(int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				JSONObject record = new JSONObject().put("id", item.getInt("id"));
				if(item.has("deleted")) {
					if(stamp(item, "deleted").compareTo(since) > 0) records.put(record.put("type", "DELETE"));
				} else if(stamp(item, "modified").compareTo(since) > 0) {
					records.put(record.put("type", stamp(item, "published").compareTo(since) > 0 ? "INSERT" : "UPDATE")
							.put("fields", pick(item, table[2], null)));
				}
			}
			changes += records.length();
			tables.put(new JSONObject().put("name", table[0]).put("cache", 0).put("records", records));
		}
		return new JSONObject().put("time", LocalDateTime.now().format(SYNC_TIME)).put("changes", changes)
				.put("data", new JSONObject().put("table", tables));
	}

	private static JSONObject register(Map<String, String> p) throws Exception {
		String email = p.getOrDefault("email", "").trim();
		if(byEmail(email) != null)
			return new JSONObject().put("success", false).put("message", "This email address is already registered.").put("user_id", 0);
		JSONArray users = mData.getJSONArray("users");
		int id = 0;
		for(JSONObject u : all("users")) id = Math.max(id, u.getInt("id"));
		String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		JSONObject user = new JSONObject();
		for(String field : "firstname,lastname,phone,company_name,position".split(",")) user.put(field, p.getOrDefault(field, ""));
		user.put("id", id + 1).put("username", email).put("email", email).put("password", password)
				.put("events", new JSONArray()).put("tenders", new JSONArray());
		users.put(user);
		// The portal mails the password; here it goes to the console.
		System.out.println("feed: registered " + email + ", password " + password);
		return new JSONObject().put("success", true).put("message", "The password has been sent to " + email + ".").put("user_id", id + 1);
	}

	/** The source image scaled to size WxH (one side may be blank) by mode clip, wrap or match, on colour bg. */
	private static byte[] resize(Map<String, String> p) throws Exception {
		BufferedImage source = ImageIO.read(new URL(p.get("src")));
		String[] size = p.get("size").split("x", -1);
		int width = size[0].matches("\\d+") ? Integer.parseInt(size[0]) : 0;
		int height = size.length > 1 && size[1].matches("\\d+") ? Integer.parseInt(size[1]) : 0;
		double sx = (double) width / source.getWidth(), sy = (double) height / source.getHeight();
		String mode = p.getOrDefault("mode", "");
		double scale = width == 0 && height == 0 ? 1 : width == 0 ? sy : height == 0 ? sx
				: mode.equals("clip") || mode.equals("wrap") ? Math.max(sx, sy) : Math.min(sx, sy);
		int drawnWidth = (int) Math.max(1, Math.round(source.getWidth() * scale));
		int drawnHeight = (int) Math.max(1, Math.round(source.getHeight() * scale));
		// clip and match fill the asked box; wrap and a blank side keep the scaled image's own size.
		boolean box = width > 0 && height > 0 && !mode.equals("wrap");
		BufferedImage out = new BufferedImage(box ? width : drawnWidth, box ? height : drawnHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		String bg = p.getOrDefault("bg", "");
		if(bg.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}")) {
			g.setColor(new Color(Integer.parseInt(bg.length() == 3 ? bg.replaceAll("(.)", "$1$1") : bg, 16)));
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, (out.getWidth() - drawnWidth) / 2, (out.getHeight() - drawnHeight) / 2, drawnWidth, drawnHeight, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		return bytes.toByteArray();
	}

	/** The fields of an item; a missing one becomes missing (the feed's ""; null for the sync tables). */
	private static JSONObject pick(JSONObject item, String fields, Object missing) throws Exception {
		JSONObject out = new JSONObject();
		for(String field : fields.split(",")) out.put(field, item.has(field) ? item.get(field) : missing == null ? JSONObject.NULL : missing);
		return out;
	}

	/** The items of a kind that are not deleted. */
	private static List<JSONObject> all(String kind) throws Exception {
		List<JSONObject> items = new ArrayList<>();
		JSONArray array = mData.getJSONArray(kind);
		for(int i = 0; i < array.length(); i++) {
			if(!array.getJSONObject(i).has("deleted")) items.add(array.getJSONObject(i));
		}
		return items;
	}

	private static JSONObject find(String kind, String id) throws Exception {
		for(JSONObject item : all(kind)) {
			if(item.getString("id").equals(id)) return item;
		}
		return null;
	}

	private static JSONObject byEmail(String email) throws Exception {
		for(JSONObject user : all("users")) {
			if(user.getString("email").equalsIgnoreCase(email.trim())) return user;
		}
		return null;
	}

	/** Ids of the documents that name the company. */
	private static JSONArray related(String companyId) throws Exception {
		JSONArray ids = new JSONArray();
		for(JSONObject document : all("documents")) {
			JSONArray companies = document.optJSONArray("companies");
			if(companies != null && contains(companies, companyId)) ids.put(document.getInt("id"));
		}
		return ids;
	}

	private static boolean contains(JSONArray ids, String id) {
		for(int i = 0; i < ids.length(); i++) {
			if(ids.optString(i).equals(id)) return true;
		}
		return false;
	}

	private static String stamp(JSONObject item, String key) {
		return item.optString(key).replaceAll("[^0-9]", "");
	}

	private static void keep(String kind, Map<String, String> params) throws Exception {
		synchronized(mData) {
			mData.getJSONArray(kind).put(new JSONObject(params));
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if(query != null && !query.isEmpty()) {
			for(String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
