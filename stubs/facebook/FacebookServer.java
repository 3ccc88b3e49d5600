// Stand-in for Facebook's servers (graph.facebook.com, api.facebook.com, graph-video.facebook.com and
// www.facebook.com), so the app's fixed URLs work on this machine: the JVM finds it through
// -Djdk.net.hosts.file=stubs/facebook/hosts and trusts it through stubs/facebook/keystore.p12, which
// also holds its key. It listens on port 443 of the address that file gives graph.facebook.com
// (127.0.0.1), keeps its data in memory, seeded from
// stubs/facebook/seed.json (or -Dfacebook.seed), and answers from that data and from what was
// written to it. Sign-in is a plain stand-in: authorize grants the seeded user at once.
// Its state lives in the system properties, so copies of this class in other class loaders share it.
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FacebookServer {
	private static final String DIR = "stubs/facebook/";
	private static final String STATE = "facebook.FacebookServer.state";
	private static final String SLOW = "facebook.FacebookServer.slow";
	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final Pattern FQL_TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|[\\w.]+|!=|<>|<=|>=|\\S");
	private static HttpsServer server;

	/** Starts the server once; when the port is taken (started elsewhere) it returns quietly. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			state();
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", DIR + "keystore.p12"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Under Robolectric a provider (Conscrypt) stands before the JDK's own, and the JDK's TLS
			// classes cannot set up their EC groups through it: they are first loaded with it set aside.
			List<Provider> before = new ArrayList<>();
			for (Provider provider : Security.getProviders()) {
				if (provider.getName().equals("SUN")) break;
				before.add(provider);
			}
			before.forEach(provider -> Security.removeProvider(provider.getName()));
			try {
				ssl.createSSLEngine();
			} finally {
				for (int i = 0; i < before.size(); i++) Security.insertProviderAt(before.get(i), i + 1);
			}
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("graph.facebook.com"), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "facebook-stand-in");
				t.setDaemon(true);
				return t;
			}));
			https.createContext("/", FacebookServer::handle);
			https.start();
			server = https;
		} catch (BindException e) {
			// already listening
		} catch (Exception e) {
			throw new IllegalStateException("Facebook stand-in did not start", e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("Facebook stand-in listening on 127.0.0.1:443");
	}

	/** Photos stored by uploads: id, pid, aid, target (album object_id or group id), owner, caption, tags... */
	public static List<Map<String, Object>> photos() {
		return rows("photo");
	}

	/** Videos stored by uploads: id, owner, target, title, description, privacy, created. */
	public static List<Map<String, Object>> videos() {
		return rows("video");
	}

	/** Posts made through me/links: id, owner, message, link, picture, created_time. */
	public static List<Map<String, Object>> posts() {
		return rows("post");
	}

	/** All albums, seeded and created: the FQL album columns plus privacy. */
	public static List<Map<String, Object>> albums() {
		return rows("album");
	}

	/** The bytes uploaded as "source" for a photo or video id. */
	public static byte[] file(String id) {
		Map<String, Object> s = state();
		synchronized (s) {
			return files(s).get(id);
		}
	}

	/** While on, request bodies are read a piece every 5 ms, as over a slow network. */
	public static void slow(boolean on) {
		System.setProperty(SLOW, String.valueOf(on));
	}

	/** Drops everything written and reads the seed data again, at full speed. */
	public static void reset() {
		System.clearProperty(SLOW);
		Map<String, Object> s = state();
		synchronized (s) {
			s.putAll(load());
		}
	}

	private static List<Map<String, Object>> rows(String table) {
		Map<String, Object> s = state();
		synchronized (s) {
			return new ArrayList<>(table(s, table));
		}
	}

	private static Map<String, Object> state() {
		return (Map<String, Object>) System.getProperties().computeIfAbsent(STATE, k -> load());
	}

	private static List<Map<String, Object>> table(Map<String, Object> s, String name) {
		return ((Map<String, List<Map<String, Object>>>) s.get("tables")).get(name);
	}

	private static Map<String, String> tokens(Map<String, Object> s) {
		return (Map<String, String>) s.get("tokens");
	}

	private static Map<String, byte[]> files(Map<String, Object> s) {
		return (Map<String, byte[]>) s.get("files");
	}

	private static Map<String, Object> load() {
		try {
			String path = System.getProperty("facebook.seed", DIR + "seed.json");
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			Map<String, Object> s = new HashMap<>();
			Map<String, List<Map<String, Object>>> tables = new HashMap<>();
			for (String t : new String[] {"user", "friend", "page", "page_admin", "group", "group_member", "album", "photo", "video", "post"})
				tables.put(t, new ArrayList<>());
			s.put("tables", tables);
			s.put("tokens", new HashMap<String, String>());
			s.put("files", new HashMap<String, byte[]>());
			s.put("seq", new AtomicLong(500000000000000L));
			s.put("me", seed.getString("me"));
			seed(s, seed.getJSONArray("users"), "user", "uid", "friends", "friend", "uid1", "uid2");
			seed(s, seed.getJSONArray("pages"), "page", "page_id", "admins", "page_admin", "page_id", "uid");
			seed(s, seed.getJSONArray("groups"), "group", "gid", "members", "group_member", "gid", "uid");
			seed(s, seed.getJSONArray("albums"), "album", "aid", null, null, null, null);
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Facebook stand-in cannot read its seed data", e);
		}
	}

	/** Adds each object as a row; its access_token becomes a token for it, its link list rows of linkTable. */
	private static void seed(Map<String, Object> s, JSONArray list, String name, String key, String link, String linkTable,
			String from, String to) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			String id = o.getString(key);
			if (o.has("access_token")) tokens(s).put((String) o.remove("access_token"), id);
			JSONArray links = link == null ? null : (JSONArray) o.remove(link);
			for (int j = 0; links != null && j < links.length(); j++) {
				table(s, linkTable).add(row(from, id, to, links.getString(j)));
				if (linkTable.equals("friend")) table(s, linkTable).add(row(from, links.getString(j), to, id));
			}
			Map<String, Object> row = new LinkedHashMap<>();
			for (Iterator<String> k = o.keys(); k.hasNext();) {
				String col = k.next();
				row.put(col, o.isNull(col) ? null : o.get(col));
			}
			table(s, name).add(row);
		}
	}

	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}

	private static String next(Map<String, Object> s) {
		return String.valueOf(((AtomicLong) s.get("seq")).incrementAndGet());
	}

	/**
	 * Tokens never expire here, though expires_in and expires report about 60 days; they stay
	 * valid until reset() puts a new, empty token map in place.
	 */
	private static String token(Map<String, Object> s, String id) {
		String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
		tokens(s).put(token, id);
		return token;
	}

	private static String owner(Map<String, Object> s, String token) {
		String owner = token == null ? null : tokens(s).get(token);
		if (owner == null) throw new Fail(190, "Invalid OAuth access token.");
		return owner;
	}

	/**
	 * Only ownership or group membership decides this, never the permissions a token was granted
	 * as on Facebook; a denial is error code 200.
	 */
	private static void permit(boolean allowed) {
		if (!allowed) throw new Fail(200, "Permissions error");
	}

	private static String need(Map<String, String> p, String name) {
		if (p.get(name) == null) throw new Fail(100, "Requires parameter " + name);
		return p.get(name);
	}

	private static Map<String, Object> find(Map<String, Object> s, String table, String key, Object value) {
		for (Map<String, Object> row : table(s, table))
			if (value != null && value.equals(row.get(key))) return row;
		return null;
	}

	private static boolean member(Map<String, Object> s, String gid, String uid) {
		for (Map<String, Object> row : table(s, "group_member"))
			if (gid.equals(row.get("gid")) && uid.equals(row.get("uid"))) return true;
		return false;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		boolean rest = host.startsWith("api.");
		int status = 200;
		Object out;
		try {
			out = serve(ex, host);
		} catch (Exception e) {
			Fail f = e instanceof Fail ? (Fail) e : new Fail(rest ? 1 : 100, String.valueOf(e));
			// The REST host sends errors with HTTP 200 and error_code/error_msg, the Graph hosts
			// with HTTP 400 and an error whose type is always OAuthException, while the Graph API
			// also uses other types such as GraphMethodException.
			status = rest ? 200 : 400;
			out = rest ? row("error_code", f.code, "error_msg", f.getMessage())
					: row("error", row("message", f.getMessage(), "type", "OAuthException", "code", f.code));
		}
		byte[] body;
		if (out instanceof URI) {
			ex.getResponseHeaders().set("Location", out.toString());
			status = 302;
			body = new byte[0];
		} else if (out instanceof byte[]) {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			body = (byte[]) out;
		} else {
			String text = out instanceof Map ? new JSONObject((Map<String, Object>) out).toString()
					: out instanceof List ? new JSONArray((List<Object>) out).toString() : out.toString();
			ex.getResponseHeaders().set("Content-Type", (out instanceof String ? "text/plain" : "application/json") + "; charset=UTF-8");
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Reads the request (the token may follow "?" or "&") and routes it by host and path. */
	private static Object serve(HttpExchange ex, String host) throws Exception {
		String uri = ex.getRequestURI().toString();
		int cut = uri.replace('?', '&').indexOf('&');
		String path = cut < 0 ? uri : uri.substring(0, cut);
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		if (cut >= 0) form(uri.substring(cut + 1), StandardCharsets.UTF_8, p);
		byte[] body = read(ex.getRequestBody());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/") && boundary.find()) multipart(body, boundary.group(1), p, files);
		else form(new String(body, LATIN1), charset(type, StandardCharsets.UTF_8), p);
		Map<String, Object> s = state();
		synchronized (s) {
			if (host.startsWith("api.")) return api(s, path, p, files);
			// Every request to the www host gets the plain text Success whatever its path or
			// method, and nothing there is stored or checked.
			if (host.startsWith("www.")) return "Success";
			return graph(s, ex.getRequestMethod(), path, p, files);
		}
	}

	/** The whole body; one cut short by a client that gave up throws, so nothing of it is stored. */
	private static byte[] read(InputStream in) throws IOException, InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] piece = new byte[8192];
		for (int n; (n = in.read(piece)) >= 0; out.write(piece, 0, n))
			if (Boolean.getBoolean(SLOW)) Thread.sleep(5);
		return out.toByteArray();
	}

	private static Object api(Map<String, Object> s, String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		String owner = owner(s, p.get("access_token"));
		switch (path) {
		case "/method/fql.multiquery": {
			JSONObject queries = new JSONObject(need(p, "queries"));
			List<Object> out = new ArrayList<>();
			for (Iterator<String> i = queries.keys(); i.hasNext();) {
				String name = i.next();
				out.add(row("name", name, "fql_result_set", new Fql(s, queries.getString(name), owner).query()));
			}
			return out;
		}
		case "/method/photos.upload": {
			Map<String, Object> album = find(s, "album", "aid", need(p, "aid"));
			if (album == null) throw new Fail(120, "Invalid album id");
			permit(owner.equals(album.get("owner")));
			return photo(s, album, owner, p.get("caption"), files.get("source"));
		}
		case "/method/photos.addTag": {
			Map<String, Object> photo = find(s, "photo", "pid", need(p, "pid"));
			if (photo == null) throw new Fail(100, "Invalid photo id");
			permit(owner.equals(photo.get("owner")));
			JSONArray tags = new JSONArray(need(p, "tags"));
			for (int i = 0; i < tags.length(); i++) {
				JSONObject tag = tags.getJSONObject(i);
				((List<Object>) photo.get("tags")).add(row("x", tag.opt("x"), "y", tag.opt("y"),
						"tag_uid", tag.has("tag_uid") ? tag.getString("tag_uid") : null, "tag_text", tag.opt("tag_text")));
			}
			return "true";
		}
		default:
			throw new Fail(3, "Unknown method");
		}
	}

	private static Object graph(Map<String, Object> s, String method, String path, Map<String, String> p,
			Map<String, byte[]> files) throws Exception {
		// No login or consent page appears, and client_id, scope and state are ignored; the token
		// is minted for the seeded me user and sent back in the redirect fragment.
		if (path.equals("/oauth/authorize"))
			return new URI(need(p, "redirect_uri") + "#access_token=" + token(s, (String) s.get("me")) + "&expires_in=5183999");
		// Facebook requires grant_type, client_id and client_secret for this exchange; this stub
		// checks none of them and only needs fb_exchange_token to be a token it issued.
		if (path.equals("/oauth/access_token"))
			return "access_token=" + token(s, owner(s, p.get("fb_exchange_token"))) + "&expires=5183999";
		String[] seg = path.substring(1).split("/");
		String edge = seg.length == 2 ? seg[1] : "";
		// By default the Graph API answers picture requests with a redirect to the image; this
		// stub sends a solid-colour PNG itself, 200, 100 or 50 pixels square for large, normal or
		// anything else, and asks for no token.
		if (edge.equals("picture") && method.equals("GET")) return picture(s, seg[0], p.get("type"));
		String owner = owner(s, p.get("access_token"));
		String target = seg[0].equals("me") ? owner : seg[0];
		if (seg.length == 1 && (method.equals("DELETE") || "delete".equals(p.get("method")))) return delete(s, target, owner);
		if (edge.equals("accounts") && method.equals("GET")) {
			permit(target.equals(owner));
			List<Object> data = new ArrayList<>();
			for (Map<String, Object> page : new Fql(s, "SELECT page_id, name, type FROM page WHERE page_id IN "
					+ "(SELECT page_id FROM page_admin WHERE uid = me())", owner).query()) {
				String id = (String) page.get("page_id"), pageToken = null;
				for (Map.Entry<String, String> e : tokens(s).entrySet())
					if (e.getValue().equals(id)) pageToken = e.getKey();
				data.add(row("name", page.get("name"), "id", id, "category", page.get("type"), "access_token",
						pageToken != null ? pageToken : token(s, id)));
			}
			return row("data", data);
		}
		// Reading an object, such as GET /me, fails here with code 100, whereas the Graph API
		// returns the object; besides POSTs to edges, only accounts, picture and deletes are
		// answered.
		if (!method.equals("POST") || seg.length != 2) throw new Fail(100, "Unsupported " + method.toLowerCase() + " request.");
		switch (edge) {
		case "albums": {
			permit(target.equals(owner));
			String id = next(s);
			Map<String, Object> album = row("aid", owner + "_" + id, "object_id", id, "name", need(p, "name"),
					"description", p.getOrDefault("description", ""), "location", p.getOrDefault("location", ""),
					"link", "https://www.facebook.com/album.php?fbid=" + id, "size", 0, "created", now(), "modified_major", now(),
					"owner", owner, "privacy", p.get("privacy"));
			table(s, "album").add(album);
			return row("id", id);
		}
		case "photos": {
			Map<String, Object> album = find(s, "album", "object_id", target);
			permit(album != null ? owner.equals(album.get("owner")) : member(s, target, owner));
			Map<String, Object> photo = photo(s, album, owner, p.get("message"), files.get("source"));
			photo.put("target", target);
			return row("id", photo.get("id"));
		}
		case "videos": {
			permit(target.equals(owner) || member(s, target, owner));
			if (files.get("source") == null) throw new Fail(352, "Requires upload file");
			String id = next(s);
			files(s).put(id, files.get("source"));
			table(s, "video").add(row("id", id, "owner", owner, "target", target, "title", p.get("title"),
					"description", p.get("description"), "privacy", p.get("privacy"), "created", now()));
			return row("id", id);
		}
		case "links": {
			permit(target.equals(owner));
			String id = owner + "_" + next(s);
			table(s, "post").add(row("id", id, "owner", owner, "message", p.get("message"), "link", need(p, "link"),
					"picture", p.get("picture"), "created_time", now()));
			return row("id", id);
		}
		default:
			throw new Fail(100, "Unknown path components: " + path);
		}
	}

	/** Stores an uploaded photo, in an album (growing its size) or, with album null, in a group. */
	private static Map<String, Object> photo(Map<String, Object> s, Map<String, Object> album, String from, String caption,
			byte[] source) {
		if (source == null) throw new Fail(324, "Requires upload file");
		String id = next(s);
		String owner = album != null ? (String) album.get("owner") : from;
		Map<String, Object> photo = row("pid", owner + "_" + id, "id", id, "object_id", id, "aid",
				album != null ? album.get("aid") : null, "target", album != null ? album.get("object_id") : null,
				"owner", owner, "caption", caption, "created", now(),
				"link", "https://www.facebook.com/photo.php?fbid=" + id + (album != null ? "&set=a." + album.get("object_id") : ""),
				"src", "https://graph.facebook.com/" + id + "/picture?type=normal",
				"src_big", "https://graph.facebook.com/" + id + "/picture?type=large", "tags", new ArrayList<Object>());
		files(s).put(id, source);
		table(s, "photo").add(photo);
		if (album != null) {
			album.put("size", ((Number) album.get("size")).intValue() + 1);
			album.put("modified_major", now());
		}
		return photo;
	}

	private static Object delete(Map<String, Object> s, String id, String owner) {
		for (String t : new String[] {"album", "photo", "video", "post"}) {
			for (Iterator<Map<String, Object>> i = table(s, t).iterator(); i.hasNext();) {
				Map<String, Object> row = i.next();
				if (!id.equals(row.get("id")) && !id.equals(row.get("object_id"))) continue;
				permit(owner.equals(row.get("owner")));
				i.remove();
				files(s).remove(id);
				Map<String, Object> album = t.equals("photo") ? find(s, "album", "aid", row.get("aid")) : null;
				if (album != null) album.put("size", ((Number) album.get("size")).intValue() - 1);
				return "true";
			}
		}
		throw new Fail(100, "Unsupported delete request.");
	}

	/** A small square PNG in a colour of its own for any object the server knows. */
	private static byte[] picture(Map<String, Object> s, String id, String type) throws IOException {
		boolean known = false;
		for (List<Map<String, Object>> rows : ((Map<String, List<Map<String, Object>>>) s.get("tables")).values())
			for (Map<String, Object> row : rows)
				for (String key : new String[] {"uid", "page_id", "gid", "object_id", "id"})
					known |= id.equals(row.get(key));
		if (!known) throw new Fail(803, "Some of the aliases you requested do not exist: " + id);
		int size = "large".equals(type) ? 200 : "normal".equals(type) ? 100 : 50;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, id.hashCode() & 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Charset charset(String header, Charset fallback) {
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(header);
		return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : fallback;
	}

	private static void form(String text, Charset charset, Map<String, String> p) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/** Splits a multipart/form-data body: parts with a filename go to files, the others to p. */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] mark = ("\r\n--" + boundary).getBytes(LATIN1);
		byte[] blank = "\r\n\r\n".getBytes(LATIN1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		int at = indexOf(body, Arrays.copyOfRange(mark, 2, mark.length), 0);
		at = at < 0 ? -1 : at + mark.length - 2;
		while (at >= 0 && at < body.length && body[at] != '-') {
			int next = indexOf(body, mark, at), split = indexOf(body, blank, at);
			if (next < 0 || split < 0 || split > next) break;
			String headers = new String(body, at + 2, split - at - 2, LATIN1);
			byte[] data = Arrays.copyOfRange(body, split + 4, next);
			Matcher m = name.matcher(headers);
			if (m.find()) {
				if (headers.contains("filename=")) files.put(m.group(1), data);
				else p.put(m.group(1), new String(data, charset(headers, StandardCharsets.UTF_8)));
			}
			at = next + mark.length;
		}
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (in[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A Facebook error: code and message, sent in the form of the host that was asked. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A small FQL evaluator: SELECT cols FROM table [WHERE ...] [ORDER BY col [ASC|DESC]] [LIMIT n]. */
	private static class Fql {
		private final Map<String, Object> s;
		private final String me;
		private final List<String> t = new ArrayList<>();
		private int p;

		Fql(Map<String, Object> s, String query, String me) {
			this.s = s;
			this.me = me;
			for (Matcher m = FQL_TOKEN.matcher(query); m.find();) t.add(m.group());
		}

		List<Map<String, Object>> query() {
			List<Map<String, Object>> rows = select();
			if (p < t.size()) throw error();
			return rows;
		}

		private Fail error() {
			return new Fail(601, "Parser error: unexpected '" + (p < t.size() ? t.get(p) : "end of query") + "' at position " + p + ".");
		}

		private String next() {
			if (p >= t.size()) throw error();
			return t.get(p++);
		}

		private boolean take(String word) {
			if (p < t.size() && t.get(p).equalsIgnoreCase(word)) {
				p++;
				return true;
			}
			return false;
		}

		private void expect(String word) {
			if (!take(word)) throw error();
		}

		private List<Map<String, Object>> select() {
			expect("SELECT");
			List<String> cols = new ArrayList<>();
			// Columns are taken as written, so SELECT * picks a column named * and an unknown
			// column comes back as null instead of the error Facebook's FQL gives.
			do cols.add(next()); while (take(","));
			expect("FROM");
			String name = next();
			List<Map<String, Object>> rows = table(s, name.toLowerCase());
			if (rows == null) throw new Fail(601, "Parser error: unknown table " + name + ".");
			// Facebook's FQL rejects a WHERE clause without an indexable column; here any column
			// may be filtered and every row of the table is scanned.
			Predicate<Map<String, Object>> where = take("WHERE") ? or() : row -> true;
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> row : rows)
				if (where.test(row)) found.add(row);
			if (take("ORDER")) {
				expect("BY");
				String col = next();
				Comparator<Map<String, Object>> order = (a, b) -> compare(a.get(col), b.get(col));
				found.sort(take("DESC") ? order.reversed() : order);
				take("ASC");
			}
			if (take("LIMIT")) found = found.subList(0, Math.min(found.size(), Integer.parseInt(next())));
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> row : found) {
				Map<String, Object> picked = new LinkedHashMap<>();
				for (String col : cols) picked.put(col, row.get(col));
				out.add(picked);
			}
			return out;
		}

		private Predicate<Map<String, Object>> or() {
			Predicate<Map<String, Object>> a = and();
			while (take("OR")) a = a.or(and());
			return a;
		}

		private Predicate<Map<String, Object>> and() {
			Predicate<Map<String, Object>> a = atom();
			while (take("AND")) a = a.and(atom());
			return a;
		}

		private Predicate<Map<String, Object>> atom() {
			if (take("(")) {
				Predicate<Map<String, Object>> a = or();
				expect(")");
				return a;
			}
			if (take("NOT")) return atom().negate();
			String col = next();
			boolean not = take("NOT");
			if (take("IN")) {
				expect("(");
				Set<String> set = new HashSet<>();
				if (p < t.size() && t.get(p).equalsIgnoreCase("SELECT")) {
					for (Map<String, Object> row : select()) set.add(String.valueOf(row.values().iterator().next()));
				} else {
					do set.add(value()); while (take(","));
				}
				expect(")");
				Predicate<Map<String, Object>> in = row -> set.contains(String.valueOf(row.get(col)));
				return not ? in.negate() : in;
			}
			String op = next();
			if (not || !Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=").contains(op)) throw error();
			String v = value();
			return row -> {
				int c = compare(row.get(col), v);
				switch (op) {
				case "=": return c == 0;
				case "<": return c < 0;
				case ">": return c > 0;
				case "<=": return c <= 0;
				case ">=": return c >= 0;
				default: return c != 0;
				}
			};
		}

		private String value() {
			String v = next();
			// me() is the only function understood; other FQL functions such as now() or strlen()
			// end in a parser error.
			if (v.equalsIgnoreCase("me") && take("(")) {
				expect(")");
				return me;
			}
			return v.startsWith("'") || v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
		}

		private static int compare(Object a, Object b) {
			String x = String.valueOf(a), y = String.valueOf(b);
			try {
				return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		}
	}
}
