// Stand-in for the vendor's server (stubs/server), not the real one: a small HTTP server on
// 127.0.0.1 that builds its SQLite files from stubs/server/data at start and answers the app's
// calls from them. Run alone: see README.md.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
	/** the SQL the server builds its files from, relative to the project folder */
	public static final String DATA_DIR = "stubs/server/data";

	private static final SecureRandom random = new SecureRandom();
	/** the calls this class answers (see handle) */
	private static final String[] PATHS = { "/", "/apis", "/apis/appinit", "/apis/account-signin", "/apis/account-create",
			"/apis/activate-account", "/apis/jop", "/apis/google_in_app_purchase_service", "/apis/in_app_action",
			"/apis/latest-app-check-api", "/messages/transmissions", "/cogniq/update/profilej", "/cogniq/update/profile",
			"/cogniq/update/srs", "/syncdb/profile" };

	private HttpServer server;
	private Connection db;
	private File workDir;

	/** Builds the data into a fresh temp folder and listens on 127.0.0.1:port (0 = a free port). */
	public static StubServer start(int port) throws IOException, SQLException {
		StubServer s = new StubServer();
		s.workDir = Files.createTempDirectory("stubserver").toFile();
		Connection db = s.db = build(new File(DATA_DIR), s.workDir);
		HttpServer server = s.server = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// one context per call, so that an area service's broader context (e.g. "/apis/") leaves them alone
		for (String path : PATHS)
			server.createContext(path, s::handle);
		// area services register here
		LiteratureService.register(server, db);
		server.start();
		return s;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		try {
			db.close();
		} catch (SQLException e) {
		}
		deleteAll(workDir);
	}

	public static void main(String[] args) throws Exception {
		final StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stand-in server listening at " + s.getBaseUrl() + " (data built in " + s.workDir + ")");
	}

	File getWorkDir() {
		return workDir;
	}

	// ---- the data build ----

	/** server/*.sql into server.db, then categories/*.sql and flashcards/*.sql, then res.db. */
	static Connection build(File data, File work) throws SQLException, IOException {
		File serverDb = new File(work, "server.db");
		Connection db = open(serverDb);
		for (File f : scripts(new File(data, "server")))
			run(db, f);
		for (String dir : new String[] { "categories", "flashcards" }) {
			File out = new File(work, dir);
			out.mkdirs();
			for (File f : scripts(new File(data, dir))) {
				try (Connection c = open(new File(out, f.getName().replaceAll("\\.sql$", ".db")))) {
					run(c, f);
					if (dir.equals("categories"))
						mask(c, db);
				}
			}
		}
		try (Connection c = open(new File(work, "res.db"))) {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE resources (id INTEGER, type STRING, version INTEGER, extra STRING, blob BLOB, dbname STRING, filepos INTEGER, blobsize INTEGER)");
			PreparedStatement att = c.prepareStatement("ATTACH DATABASE ? AS s");
			att.setString(1, serverDb.getPath());
			att.execute();
			// dbname NULL = the blob is in the row
			st.executeUpdate("INSERT INTO resources SELECT id, type, version, extra, COALESCE(blob, X''), NULL, 0, LENGTH(COALESCE(blob, X''))"
					+ " FROM s.resources ORDER BY id");
			st.executeUpdate("DETACH DATABASE s");
		}
		return db;
	}

	private static Connection open(File f) throws SQLException {
		// the driver of this class loader (DriverManager may hold one from another loader)
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new java.util.Properties());
	}

	private static List<File> scripts(File dir) {
		File[] fs = dir.listFiles((d, n) -> n.endsWith(".sql"));
		List<File> list = new ArrayList<File>(fs == null ? new ArrayList<File>() : Arrays.asList(fs));
		list.sort((a, b) -> a.getName().compareTo(b.getName()));
		return list;
	}

	private static void run(Connection c, File script) throws SQLException, IOException {
		try {
			c.createStatement().executeUpdate(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
		} catch (SQLException e) {
			throw new SQLException(script + ": " + e.getMessage(), e);
		}
	}

	/** The content mask: when pt has rid and len, ct.html becomes html[i] ^ blob(rid)[i % len]. */
	private static void mask(Connection cat, Connection db) throws SQLException {
		if (!hasTable(cat, "pt") || !hasTable(cat, "ct"))
			return;
		String rid = firstString(cat, "SELECT value FROM pt WHERE name = ?", "rid");
		String len = firstString(cat, "SELECT value FROM pt WHERE name = ?", "len");
		if (rid == null || len == null)
			return;
		PreparedStatement ps = db.prepareStatement("SELECT blob FROM resources WHERE id = ?");
		ps.setInt(1, Integer.parseInt(rid.trim()));
		ResultSet rs = ps.executeQuery();
		byte[] mask = rs.next() ? rs.getBytes(1) : null;
		if (mask == null)
			throw new SQLException("mask resource " + rid + " is missing");
		int n = Integer.parseInt(len.trim());
		cat.setAutoCommit(false);
		ResultSet rows = cat.createStatement().executeQuery("SELECT rowid, html FROM ct WHERE html IS NOT NULL");
		PreparedStatement up = cat.prepareStatement("UPDATE ct SET html = ? WHERE rowid = ?");
		while (rows.next()) {
			byte[] b = rows.getBytes(2);
			for (int i = 0; i < b.length; i++)
				b[i] ^= mask[i % n];
			up.setBytes(1, b);
			up.setLong(2, rows.getLong(1));
			up.addBatch();
		}
		rows.close();
		up.executeBatch();
		cat.commit();
		cat.setAutoCommit(true);
	}

	private static boolean hasTable(Connection c, String name) throws SQLException {
		return firstString(c, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", name) != null;
	}

	/** The first column of the first row, or null. */
	static String firstString(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static int update(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps.executeUpdate();
	}

	static ResultSet query(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps.executeQuery();
	}

	private static void deleteAll(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				deleteAll(k);
		f.delete();
	}

	// ---- the calls ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			switch (path) {
			case "/apis":
				String cmd = p.containsKey("cmd") ? p.get("cmd") : "";
				switch (cmd) {
				case "register":
					replyJson(ex, Accounts.register(db, p));
					return;
				case "favapi":
					replyJson(ex, Sync.favorites(db, p));
					return;
				case "notesapi":
					replyJson(ex, Sync.notes(db, p));
					return;
				case "keepapi":
					replyJson(ex, Accounts.keep(db, p));
					return;
				case "gcmapi":
					replyJson(ex, Accounts.gcm(db, p));
					return;
				case "acctinfo":
					replyJson(ex, Accounts.accountInfo(db, p));
					return;
				}
				replyJson(ex, "{\"status\":0,\"message\":" + json("unknown cmd " + cmd) + "}");
				return;
			case "/apis/appinit":
				replyJson(ex, Accounts.appInit(hostBase(ex)));
				return;
			case "/apis/account-signin":
			case "/apis/account-create":
				String page = Accounts.signIn(db, p, path.endsWith("create"));
				reply(ex, 200, page.startsWith("{") ? "application/json" : "text/html; charset=utf-8", page);
				return;
			case "/apis/activate-account":
				reply(ex, 200, "text/html; charset=utf-8", Accounts.activate(p));
				return;
			case "/apis/jop":
				replyJson(ex, Accounts.previewKey(db, p));
				return;
			case "/apis/google_in_app_purchase_service":
				if (p.containsKey("gn"))
					reply(ex, 200, "text/plain", newKey());
				else
					replyJson(ex, Accounts.purchase(p));
				return;
			case "/apis/in_app_action":
				replyJson(ex, Accounts.inAppActions(db));
				return;
			case "/apis/latest-app-check-api":
				replyJson(ex, Accounts.latestAppCheck(db, p));
				return;
			case "/apis/support":
			case "/apis/feedback":
			case "/apis/about":
			case "/apis/apps":
			case "/apis/manage-content":
				String settingsPage = Accounts.page(db, path.substring("/apis/".length()));
				if (settingsPage != null) {
					reply(ex, 200, "text/html; charset=utf-8", settingsPage);
					return;
				}
				break;
			case "/messages/transmissions":
				reply(ex, 200, "text/html; charset=utf-8", Accounts.messages(db, p));
				return;
			case "/cogniq/update/profilej":
				replyJson(ex, Sync.profileJson(db, p));
				return;
			case "/cogniq/update/profile":
				reply(ex, 200, "text/plain", Sync.profileText(db, p));
				return;
			case "/cogniq/update/srs":
				reply(ex, 200, "text/plain", Accounts.counters(db, p));
				return;
			case "/syncdb/profile":
				Sync.syncdb(this, ex, p);
				return;
			}
			reply(ex, 404, "text/plain", "not found: " + path);
		} catch (SQLException | RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "error: " + e);
		}
	}

	boolean isUser(String key) throws SQLException {
		return key != null && firstString(db, "SELECT customer_key FROM users WHERE customer_key = ?", key) != null;
	}

	Connection getDb() {
		return db;
	}

	/** A new customer key (or token): URL-safe, e.g. "3fa9-07c2-b41e". */
	static String newKey() {
		byte[] b = new byte[6];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0 && i % 2 == 0)
				sb.append('-');
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** "http://<host the client used>/" for links in answers. */
	static String hostBase(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
	}

	// ---- helpers (public for the area services) ----

	/** The request's parameters: the query, then a form-urlencoded body; a later one wins. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		addParams(p, ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		addParams(p, new String(buf.toByteArray(), StandardCharsets.UTF_8));
		return p;
	}

	private static void addParams(Map<String, String> p, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // a raw '%' the client did not encode
		}
	}

	public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	public static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void replyJson(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", body);
	}

	/** A JSON string literal, or null. */
	public static String json(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	/** A JSON number when the text is an integer, else a string. */
	static String jsonNum(String s) {
		return s != null && s.matches("-?\\d{1,18}") ? s : json(s);
	}

	/** HTML-escaped text. */
	public static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
