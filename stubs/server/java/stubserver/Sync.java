// Stand-in for the vendor's server (stubs/server), not the real one: the profile, the database
// downloads (syncdb) and the two-way favorites and notes sync, all from the server's own data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Sync {

	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v.trim();
	}

	private static boolean isUser(Connection db, String key) throws SQLException {
		return StubServer.firstString(db, "SELECT customer_key FROM users WHERE customer_key = ?", key) != null;
	}

	/**
	 * The categories a key is subscribed to, as a clause on categories: a preview key (apis/jop gives
	 * it an inventory id) those the data offers for preview, any other key the whole catalogue.
	 */
	private static String subscribed(Connection db, String key) throws SQLException {
		return StubServer.firstString(db, "SELECT inventory_id FROM users WHERE customer_key = ?", key) != null ? " WHERE preview = 1" : "";
	}

	/** cogniq/update/profilej?id=K: the user's subscriptions, and the features. */
	static String profileJson(Connection db, Map<String, String> p) throws SQLException {
		if (!isUser(db, get(p, "id")))
			return "{\"status\":\"error\",\"message\":\"Unknown customer key.\"}";
		StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"subscriptions\":{\"current\":{");
		int i = 0;
		try (ResultSet r = StubServer.query(db, "SELECT name, catcode, version, meta_id FROM categories" + subscribed(db, get(p, "id")) + " ORDER BY catcode")) {
			while (r.next())
				sb.append(i++ > 0 ? "," : "").append("\"").append(i).append("\":{\"source\":").append(StubServer.json(r.getString(1)))
						.append(",\"catcode\":").append(r.getInt(2)).append(",\"version\":").append(r.getInt(3))
						.append(",\"meta_id\":").append(r.getInt(4)).append('}');
		}
		sb.append("}},\"features\":{");
		i = 0;
		try (ResultSet r = StubServer.query(db, "SELECT name, version FROM features ORDER BY name")) {
			while (r.next())
				sb.append(i++ > 0 ? "," : "").append(StubServer.json(r.getString(1))).append(":{\"version\":")
						.append(StubServer.json(r.getString(2))).append('}');
		}
		return sb.append("}}").toString();
	}

	/** cogniq/update/profile?id=K (the line format): "badkey", or "OK", the count, then catcode|version|name|meta_id lines. */
	static String profileText(Connection db, Map<String, String> p) throws SQLException {
		if (!isUser(db, get(p, "id")))
			return "badkey\n";
		StringBuilder lines = new StringBuilder();
		int n = 0;
		try (ResultSet r = StubServer.query(db, "SELECT catcode, version, name, meta_id FROM categories" + subscribed(db, get(p, "id")) + " ORDER BY catcode")) {
			for (; r.next(); n++)
				lines.append(r.getInt(1)).append('|').append(r.getInt(2)).append('|').append(r.getString(3)).append('|').append(r.getInt(4)).append('\n');
		}
		return "OK\n" + n + "\n" + lines;
	}

	/**
	 * syncdb/profile?key=K&type=T: nall = the listing "OK", the count, then
	 * id|version|type|extra|date|size per category database built; sqlite&id=catcode = that
	 * file; flashcards = the file the FCD resource names; resources = res.db.
	 */
	static void syncdb(StubServer s, HttpExchange ex, Map<String, String> p) throws IOException, SQLException {
		Connection db = s.getDb();
		String type = get(p, "type");
		if (!isUser(db, get(p, "key"))) {
			StubServer.reply(ex, type.equals("nall") ? 200 : 403, "text/plain", "badkey\n");
			return;
		}
		File work = s.getWorkDir();
		File file = null;
		switch (type) {
		case "nall":
			String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(work.lastModified()));
			StringBuilder lines = new StringBuilder();
			int n = 0;
			try (ResultSet r = StubServer.query(db, "SELECT catcode, version FROM categories" + subscribed(db, get(p, "key")) + " ORDER BY catcode")) {
				while (r.next()) {
					File f = new File(work, "categories/" + r.getInt(1) + ".db");
					if (!f.exists())
						continue;
					lines.append(r.getInt(1)).append('|').append(r.getInt(2)).append("|sqlite|").append(r.getInt(1)).append('|')
							.append(date).append('|').append(f.length()).append('\n');
					n++;
				}
			}
			StubServer.reply(ex, 200, "text/plain", "OK\n" + n + "\n" + lines);
			return;
		case "sqlite":
			if (get(p, "id").matches("\\d+"))
				file = new File(work, "categories/" + get(p, "id") + ".db");
			break;
		case "flashcards":
			String extra = StubServer.firstString(db, "SELECT extra FROM resources WHERE type = 'FCD' ORDER BY id LIMIT 1");
			if (extra != null)
				file = new File(work, "flashcards/" + extra.split("\\^")[0] + ".db");
			break;
		case "resources":
			file = new File(work, "res.db");
			break;
		}
		if (file == null || !file.isFile()) {
			StubServer.reply(ex, 404, "text/plain", "no such database");
			return;
		}
		StubServer.reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static long maxSeq(Connection db, String table) throws SQLException {
		return Long.parseLong(StubServer.firstString(db, "SELECT COALESCE(MAX(seq), 0) FROM " + table));
	}

	/** The last change this client was sent (0 for an initial sync), and records the new one. */
	private static long lastSeq(Connection db, String ck, String clid, String api, boolean initial) throws SQLException {
		String s = StubServer.firstString(db, "SELECT last_seq FROM sync_clients WHERE customer_key = ? AND client_id = ? AND api = ?", ck, clid, api);
		return initial || s == null ? 0 : Long.parseLong(s);
	}

	private static void setLastSeq(Connection db, String ck, String clid, String api, long seq) throws SQLException {
		StubServer.update(db, "INSERT OR REPLACE INTO sync_clients (customer_key, client_id, api, last_seq) VALUES (?, ?, ?, ?)", ck, clid, api, seq);
	}

	/**
	 * cmd=favapi, subcmd=sync, ck, clid, [initial], fav0.. = "key|date|title|tags",
	 * unfav0.. = a key (or a record code): merged into the key's store; the answer lists the
	 * favorites and removals the client has not been sent, less its own changes.
	 */
	static String favorites(Connection db, Map<String, String> p) throws SQLException {
		String ck = get(p, "ck"), clid = get(p, "clid");
		if (!isUser(db, ck))
			return "{\"status\":0,\"message\":\"Unknown customer key.\"}";
		long last = lastSeq(db, ck, clid, "fav", p.containsKey("initial"));
		long seq = maxSeq(db, "favorites");
		Set<String> sent = new HashSet<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			String v = e.getValue();
			if (e.getKey().matches("unfav\\d*")) {
				try (ResultSet r = StubServer.query(db, "SELECT id FROM favorites WHERE customer_key = ? AND deleted = 0 AND (id = ? OR code = ?)", ck, v, v)) {
					while (r.next())
						sent.add(r.getString(1));
				}
				StubServer.update(db, "UPDATE favorites SET deleted = 1, seq = ? WHERE customer_key = ? AND deleted = 0 AND (id = ? OR code = ?)", ++seq, ck, v, v);
			} else if (e.getKey().matches("fav\\d*")) {
				int a = v.indexOf('|'), b = a < 0 ? -1 : v.indexOf('|', a + 1), c = v.lastIndexOf('|');
				if (b < 0)
					continue;
				String id = v.substring(0, a);
				String[] k = id.split("-", 3);
				StubServer.update(db, "INSERT OR REPLACE INTO favorites (customer_key, id, type, catcode, code, title, date, tags, deleted, seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
						ck, id, k[0], k.length > 1 ? k[1] : "", k.length > 2 ? k[2] : "", v.substring(b + 1, c > b ? c : v.length()),
						v.substring(a + 1, b), c > b ? v.substring(c + 1) : "", ++seq);
				sent.add(id);
			}
		}
		StringBuilder favs = new StringBuilder(), unfavs = new StringBuilder();
		try (ResultSet r = StubServer.query(db, "SELECT id, type, catcode, code, title, date, tags, deleted FROM favorites WHERE customer_key = ? AND seq > ? ORDER BY seq", ck, last)) {
			while (r.next()) {
				if (sent.contains(r.getString(1)))
					continue;
				StringBuilder to = r.getInt(8) == 1 ? unfavs : favs;
				String type = r.getString(2), code = r.getString(4);
				to.append(to.length() > 0 ? "," : "").append("{\"type\":").append(StubServer.json(type))
						.append(",\"id\":").append(StubServer.json(r.getString(1)))
						.append(",\"catcode\":").append(StubServer.jsonNum(r.getString(3)))
						.append(",\"code\":").append(StubServer.jsonNum(code))
						.append(",\"title\":").append(StubServer.json(r.getString(5)))
						.append(",\"date\":").append(StubServer.json(r.getString(6)));
				if (type.equals("MLS") || type.equals("MLC"))
					to.append(",\"querymobile\":").append(StubServer.json(code));
				to.append(",\"tags\":").append(tags(r.getString(7))).append('}');
			}
		}
		setLastSeq(db, ck, clid, "fav", seq);
		return "{\"status\":1,\"favorites_sync\":{\"unfavorites\":{\"favorite\":[" + unfavs + "]},\"favorites\":{\"favorite\":[" + favs + "]}}}";
	}

	private static String tags(String s) {
		if (s == null || s.isEmpty())
			return "null";
		StringBuilder sb = new StringBuilder("{\"tag\":[");
		String[] t = s.split(",");
		for (int i = 0; i < t.length; i++)
			sb.append(i > 0 ? "," : "").append(StubServer.json(t[i]));
		return sb.append("]}").toString();
	}

	/**
	 * cmd=notesapi, subcmd=sync, v=2, ck, clid, [initial], note0.. and unnote0.. =
	 * "type^catcode^code^startLoc^len^color^text|date": a note is one place in a record (type,
	 * catcode, code, startLoc); the answer lists the notes and removals the client lacks.
	 */
	static String notes(Connection db, Map<String, String> p) throws SQLException {
		String ck = get(p, "ck"), clid = get(p, "clid");
		if (!isUser(db, ck))
			return "{\"status\":0,\"message\":\"Unknown customer key.\"}";
		long last = lastSeq(db, ck, clid, "note", p.containsKey("initial"));
		long seq = maxSeq(db, "notes");
		Set<String> sent = new HashSet<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			boolean un = e.getKey().matches("unnote\\d*");
			if (!un && !e.getKey().matches("note\\d*"))
				continue;
			String v = e.getValue();
			int bar = v.lastIndexOf('|');
			String[] f = (bar < 0 ? v : v.substring(0, bar)).split("\\^", 7);
			if (f.length < 7)
				continue;
			String date = bar < 0 ? "" : v.substring(bar + 1);
			sent.add(f[0] + "^" + f[1] + "^" + f[2] + "^" + f[3]);
			if (un)
				StubServer.update(db, "UPDATE notes SET deleted = 1, seq = ? WHERE customer_key = ? AND type = ? AND catcode = ? AND code = ? AND start_location = ? AND deleted = 0",
						++seq, ck, f[0], f[1], f[2], f[3]);
			else
				StubServer.update(db, "INSERT OR REPLACE INTO notes (customer_key, type, catcode, code, start_location, length, color, note, date, deleted, seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
						ck, f[0], f[1], f[2], f[3], f[4], f[5], f[6], date, ++seq);
		}
		String name = StubServer.firstString(db, "SELECT TRIM(COALESCE(first_name, '') || ' ' || COALESCE(last_name, '')) FROM users WHERE customer_key = ?", ck);
		StringBuilder notes = new StringBuilder(), unnotes = new StringBuilder();
		try (ResultSet r = StubServer.query(db, "SELECT type, catcode, code, start_location, length, color, note, date, deleted FROM notes WHERE customer_key = ? AND seq > ? ORDER BY seq", ck, last)) {
			while (r.next()) {
				if (sent.contains(r.getString(1) + "^" + r.getString(2) + "^" + r.getString(3) + "^" + r.getString(4)))
					continue;
				StringBuilder to = r.getInt(9) == 1 ? unnotes : notes;
				to.append(to.length() > 0 ? "," : "").append("{\"type\":").append(StubServer.json(r.getString(1)))
						.append(",\"code\":").append(StubServer.jsonNum(r.getString(3)))
						.append(",\"catcode\":").append(StubServer.jsonNum(r.getString(2)))
						.append(",\"startLocation\":").append(StubServer.json(r.getString(4)))
						.append(",\"length\":").append(StubServer.jsonNum(r.getString(5)))
						.append(",\"highlightColor\":").append(StubServer.json(r.getString(6)))
						.append(",\"date\":").append(StubServer.json(r.getString(8)))
						.append(",\"note\":").append(StubServer.json(r.getString(7)))
						.append(",\"screenName\":").append(StubServer.json(name)).append('}');
			}
		}
		setLastSeq(db, ck, clid, "note", seq);
		return "{\"status\":1,\"notes_sync\":{\"unnotes\":{\"note\":[" + unnotes + "]},\"notes\":{\"note\":[" + notes + "]}}}";
	}
}
