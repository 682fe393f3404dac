// Stand-in for the vendor's server (stubs/server), not the real one: keys and accounts
// (registration, sign-in pages, preview keys, account info), the licence and purchase answers (always
// refused / unpaid), in-app actions, app checks, settings pages, messages, kept form answers, push
// tokens and counters.
package stubserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Each method answers one request. Params come through get, which trims them and reads a missing
 * one as an empty string; tables are read or changed over the given connection; the reply body
 * comes back as JSON (from fail or issued) or as an HTML page. keep and gcm accept only a key
 * found in users.
 */
class Accounts {

	private static String get(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v.trim();
	}

	private static String fail(String message) {
		return "{\"status\":0,\"message\":" + StubServer.json(message) + "}";
	}

	private static String issued(String key) {
		return "{\"status\":1,\"customer_key\":" + StubServer.json(key) + "}";
	}

	/**
	 * cmd=register, fn, ln, em, prof, pid, hid: a known e-mail gets its key again, else a new user;
	 * an account with a password is refused (its key comes only with the password, see signIn).
	 */
	static String register(Connection db, Map<String, String> p) throws SQLException {
		String em = get(p, "em");
		if (!em.isEmpty() && StubServer.firstString(db, "SELECT customer_key FROM users WHERE email = ? AND password IS NOT NULL", em) != null)
			return fail("An account with this e-mail address already exists. Please sign in with your password.");
		// Reached only when no password account has this e-mail, so any key found belongs to a
		// password-less user, the oldest first; an empty em always makes a new user with a null
		// e-mail.
		String key = em.isEmpty() ? null
				: StubServer.firstString(db, "SELECT customer_key FROM users WHERE email = ? ORDER BY created LIMIT 1", em);
		if (key == null) {
			key = StubServer.newKey();
			StubServer.update(db, "INSERT INTO users (customer_key, first_name, last_name, email, profession, partner_id, device_id, created)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", key, get(p, "fn"), get(p, "ln"), em.isEmpty() ? null : em,
					get(p, "prof"), get(p, "pid"), get(p, "hid"), System.currentTimeMillis());
		}
		return issued(key);
	}

	/** cmd=acctinfo, ck: the account's e-mail and user name (its first and last name). */
	static String accountInfo(Connection db, Map<String, String> p) throws SQLException {
		try (ResultSet r = StubServer.query(db, "SELECT email, first_name, last_name FROM users WHERE customer_key = ?", get(p, "ck"))) {
			if (!r.next())
				return fail("Unknown customer key.");
			String name = ((r.getString(2) == null ? "" : r.getString(2)) + " " + (r.getString(3) == null ? "" : r.getString(3))).trim();
			return "{\"status\":1,\"email\":" + StubServer.json(r.getString(1) == null ? "" : r.getString(1))
					+ ",\"username\":" + StubServer.json(name) + "}";
		}
	}

	/** apis/appinit?bid=: the server's account pages, one button each. */
	static String appInit(String base) {
		return "{\"status\":\"1\",\"action\":["
				+ "{\"title\":\"Sign in\",\"url\":" + StubServer.json(base + "apis/account-signin") + "},"
				+ "{\"title\":\"Create account\",\"url\":" + StubServer.json(base + "apis/account-create") + "}]}";
	}

	/**
	 * apis/account-signin and apis/account-create: without em a form page (no braces in it), with
	 * em (and pw) the JSON answer {status, customer_key} or {status 0, message}.
	 */
	static String signIn(Connection db, Map<String, String> p, boolean create) throws SQLException {
		String em = get(p, "em");
		String pw = get(p, "pw");
		if (!p.containsKey("em"))
			return form(create, get(p, "pid"));
		if (em.isEmpty() || pw.isEmpty())
			return fail("Please enter your e-mail address and password.");
		if (create) {
			if (StubServer.firstString(db, "SELECT customer_key FROM users WHERE email = ?", em) != null)
				return fail("An account with this e-mail address already exists.");
			String key = StubServer.newKey();
			StubServer.update(db, "INSERT INTO users (customer_key, first_name, last_name, email, partner_id, created, password)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", key, get(p, "fn"), get(p, "ln"), em, get(p, "pid"),
					System.currentTimeMillis(), pw);
			return issued(key);
		}
		String key = StubServer.firstString(db, "SELECT customer_key FROM users WHERE email = ? AND password = ?", em, pw);
		return key == null ? fail("The e-mail address or password is not right.") : issued(key);
	}

	private static String form(boolean create, String pid) {
		String title = create ? "Create account" : "Sign in";
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h3>" + title + "</h3>"
				+ "<form method=\"get\" action=\"" + (create ? "account-create" : "account-signin") + "\">"
				+ "<input type=\"hidden\" name=\"pid\" value=\"" + StubServer.html(pid) + "\">");
		if (create)
			sb.append("<p>First name<br><input name=\"fn\"></p><p>Last name<br><input name=\"ln\"></p>");
		sb.append("<p>E-mail<br><input type=\"email\" name=\"em\"></p><p>Password<br><input type=\"password\" name=\"pw\"></p>"
				+ "<p><input type=\"submit\" value=\"" + title + "\"></p></form>");
		if (!create)
			sb.append("<p><a href=\"account-create?pid=" + StubServer.html(pid) + "\">Create an account</a></p>");
		return sb.append("</body></html>").toString();
	}

	/** apis/jop?ivid=: a preview key for that inventory, remembered as a user. */
	static String previewKey(Connection db, Map<String, String> p) throws SQLException {
		String key = StubServer.newKey();
		StubServer.update(db, "INSERT INTO users (customer_key, created, inventory_id) VALUES (?, ?, ?)",
				key, System.currentTimeMillis(), get(p, "ivid"));
		return "{\"status\":\"1\",\"customer_key\":" + StubServer.json(key) + "}";
	}

	/**
	 * apis/activate-account?akey=: the activation page, a form for the key (no braces in it); a key
	 * sent with it (code) goes to a licence check, which this stand-in always refuses: the page again
	 * with the reason.
	 */
	static String activate(Map<String, String> p) {
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Activate</title></head><body>"
				+ "<h3>Activate your purchase</h3>" + (p.containsKey("code") ? "<p>This key cannot be activated.</p>" : "")
				+ "<form method=\"get\" action=\"activate-account\"><input type=\"hidden\" name=\"akey\" value=\""
				+ StubServer.html(get(p, "akey")) + "\"><p>Activation key<br><input name=\"code\"></p>"
				+ "<p><input type=\"submit\" value=\"Activate\"></p></form></body></html>";
	}

	/** POST apis/google_in_app_purchase_service: purchase validation, which answers unpaid. */
	static String purchase(Map<String, String> p) {
		return fail("The purchase could not be validated: unpaid.");
	}

	/** apis/in_app_action: the actions in the data, in pos order; a catalog lists its products. */
	static String inAppActions(Connection db) throws SQLException {
		StringBuilder sb = new StringBuilder("[");
		try (ResultSet r = StubServer.query(db, "SELECT type, product_id, inv_type, title, url, preview_title, preview_url FROM in_app_actions ORDER BY pos")) {
			while (r.next()) {
				if (sb.length() > 1)
					sb.append(',');
				String type = r.getString(1);
				String ids = r.getString(2) == null ? "" : r.getString(2).trim();
				sb.append("{\"type\":").append(StubServer.json(type)).append(",\"product_id\":");
				if (type.equals("catalog")) {
					sb.append('[');
					String[] list = ids.isEmpty() ? new String[0] : ids.split("\\s+");
					for (int i = 0; i < list.length; i++)
						sb.append(i > 0 ? "," : "").append(StubServer.json(list[i]));
					sb.append(']');
				} else
					sb.append(StubServer.json(ids));
				String[] names = { "inv_type", "title", "url", "preview_title", "preview_url" };
				for (int i = 0; i < names.length; i++)
					if (r.getString(i + 3) != null)
						sb.append(",\"").append(names[i]).append("\":").append(StubServer.json(r.getString(i + 3)));
				sb.append('}');
			}
		}
		return sb.append(']').toString();
	}

	/** apis/latest-app-check-api?v=: the app's build against the latest_build setting. */
	static String latestAppCheck(Connection db, Map<String, String> p) throws SQLException {
		String latest = StubServer.firstString(db, "SELECT value FROM settings WHERE name = ?", "latest_build");
		// No latest_build setting counts as latest. Example: v=2.10.1 against 2.9 compares 2 with
		// 2, then 10 with 9, so true; missing or empty parts count as 0.
		boolean has = latest == null || compareVersions(get(p, "v"), latest) >= 0;
		return "{\"status\":1,\"has_latest_version\":" + has + "}";
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long m = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long n = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (m != n)
				return m < n ? -1 : 1;
		}
		return 0;
	}

	/** apis/support, feedback, about, apps, manage-content (the settings drawer's pages): the page from the pages table. */
	static String page(Connection db, String name) throws SQLException {
		try (ResultSet r = StubServer.query(db, "SELECT title, body FROM pages WHERE name = ?", name)) {
			if (!r.next())
				return null;
			return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + StubServer.html(r.getString(1))
					+ "</title></head><body><h3>" + StubServer.html(r.getString(1)) + "</h3><p>" + StubServer.html(r.getString(2)) + "</p></body></html>";
		}
	}

	/** messages/transmissions?id=&cid=&pl=&lg=: the messages for that language, newest first; "" when none. */
	static String messages(Connection db, Map<String, String> p) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// Only lg is read, and messages with no lang reach every language.
		try (ResultSet r = StubServer.query(db, "SELECT title, body, created FROM messages WHERE lang IS NULL OR lang = ? ORDER BY created DESC, id DESC", get(p, "lg"))) {
			while (r.next())
				sb.append("<div class=\"msg\"><h4>").append(StubServer.html(r.getString(1))).append("</h4><p>")
						.append(StubServer.html(r.getString(2))).append("</p><p><small>")
						.append(StubServer.html(r.getString(3))).append("</small></p></div>");
		}
		return sb.length() == 0 ? "" : "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + sb + "</body></html>";
	}

	/** cmd=keepapi, ck, p, keep0, keep1, ...: each "url|ui|uiName|bundleResId" stored. */
	static String keep(Connection db, Map<String, String> p) throws SQLException {
		String ck = get(p, "ck");
		if (StubServer.firstString(db, "SELECT customer_key FROM users WHERE customer_key = ?", ck) == null)
			return fail("Unknown customer key.");
		int n = 0;
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().matches("keep\\d*"))
				continue;
			String v = e.getValue();
			// The last three '|' split the value, so the url part may itself hold '|'. Example:
			// "u|1|Main|" gives url u, ui 1, uiName Main and a null resource id. A value with
			// fewer than three '|' is skipped.
			int c = v.lastIndexOf('|'), b = v.lastIndexOf('|', c - 1), a = c < 1 || b < 1 ? -1 : v.lastIndexOf('|', b - 1);
			if (a < 0)
				continue;
			String res = v.substring(c + 1);
			StubServer.update(db, "INSERT INTO kept (customer_key, partner_id, url, ui, ui_name, bundle_res_id, received) VALUES (?, ?, ?, ?, ?, ?, ?)",
					ck, get(p, "p"), v.substring(0, a), v.substring(a + 1, b), v.substring(b + 1, c), res.isEmpty() ? null : res,
					System.currentTimeMillis());
			n++;
		}
		return "{\"status\":1,\"kept\":" + n + "}";
	}

	/** cmd=gcmapi, ck, hid, token: the device's push token, one per key and device. */
	static String gcm(Connection db, Map<String, String> p) throws SQLException {
		String ck = get(p, "ck");
		if (StubServer.firstString(db, "SELECT customer_key FROM users WHERE customer_key = ?", ck) == null)
			return fail("Unknown customer key.");
		StubServer.update(db, "INSERT OR REPLACE INTO push_tokens (customer_key, device_id, token) VALUES (?, ?, ?)",
				ck, get(p, "hid"), get(p, "token"));
		return "{\"status\":1}";
	}

	/** cogniq/update/srs, id (creator), co = "cat,rec,count|...": counts added up. */
	static String counters(Connection db, Map<String, String> p) throws SQLException {
		int n = 0;
		for (String e : get(p, "co").split("\\|")) {
			String[] f = e.split(",");
			if (f.length != 3 || !e.matches("\\d+,\\d+,\\d+"))
				continue;
			// An update that touches no row falls back to an insert. For a creator with no such
			// row yet, co=3,7,2|3,7,1 inserts count 2 and then adds 1, giving 3. Malformed entries
			// are skipped and not counted.
			if (StubServer.update(db, "UPDATE counters SET count = count + ? WHERE creator_id = ? AND catcode = ? AND reccode = ?",
					Integer.parseInt(f[2]), get(p, "id"), Integer.parseInt(f[0]), Integer.parseInt(f[1])) == 0)
				StubServer.update(db, "INSERT INTO counters (creator_id, catcode, reccode, count) VALUES (?, ?, ?, ?)",
						get(p, "id"), Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			n++;
		}
		return "OK " + n;
	}
}
