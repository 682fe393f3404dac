// Stand-in for the vendor's literature service, part of the stand-in server (stubs/server), not
// the real one: the citation search, citation pages and titles, Grapherence graphs, share texts,
// the For You profile, its feeds and the pages it links to, all computed from the lit_* tables of
// data/server/40-medline.sql, the users table and the favorites the sync stores.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * handle serves every path in PATHS and picks the answer by path. A helper returning null becomes
 * a 404, and an SQL or runtime error becomes a 500. Queries go through rows and first, which key
 * each row by its column label, so SQL aliases such as jcode, rid and sel are the map keys. The
 * feed, profile and profile-page helpers call ensureProfile first, so a known key has a profile
 * row before it is read.
 */
public class LiteratureService {
	/** the service's paths: MedlineCategory.getBaseUrl() is <base>apis/ */
	private static final String[] PATHS = { "/apis/search", "/apis/ncapi/", "/apis/capi/", "/apis/tapi/", "/apis/pmidgvo/",
			"/apis/ecittext", "/apis/foru-profile", "/apis/foru-feed", "/apis/journal-feeds", "/apis/tips/",
			"/apis/personal-data", "/apis/select-topics", "/apis/select-insts" };
	/** feed ids: a journal feed has its journal's id, a saved-search feed this plus its favorite's rowid */
	private static final int SAVED_SEARCH_FEED_BASE = 100000;
	private static final int JOURNAL_FEED_TYPE = 3, SAVED_SEARCH_TYPE = 6;
	private static final String CIT_COLUMNS = "c.*, j.code AS jcode, j.name AS jname, j.color AS jcolor, j.textcolor AS jtextcolor";
	private static final String CIT_FROM = " FROM lit_citations c JOIN lit_journals j ON j.id = c.journal_id";

	public static void register(HttpServer server, Connection db) {
		HttpHandler h = ex -> handle(ex, db);
		for (String path : PATHS)
			server.createContext(path, h);
	}

	private static void handle(HttpExchange ex, Connection db) throws IOException {
		try {
			Map<String, String> p = StubServer.params(ex);
			String path = ex.getRequestURI().getPath();
			String base = StubServer.hostBase(ex);
			String ck = get(p, "ck");
			// The digits at the path's end, before an optional .svg: /apis/pmidgvo/123.svg gives
			// 123, as does /apis/capi/123; other paths leave pmid null.
			String pmid = path.matches("/apis/(ncapi|capi|tapi|pmidgvo)/\\d+(\\.svg)?") ? path.replaceAll("\\D*(\\d+)(\\.svg)?$", "$1") : null;
			String html = null;
			if (path.equals("/apis/search")) {
				StubServer.replyJson(ex, page(db, ck, search(db, p), p, null));
				return;
			} else if (path.equals("/apis/foru-feed")) {
				String feed = feed(db, ck, p);
				if (feed != null) {
					StubServer.replyJson(ex, feed);
					return;
				}
			} else if (path.equals("/apis/foru-profile")) {
				if (isUser(db, ck)) {
					StubServer.replyJson(ex, profile(db, ck));
					return;
				}
				StubServer.replyJson(ex, "{\"status\":0,\"message\":\"unknown customer key\"}");
				return;
			} else if (path.equals("/apis/ecittext")) {
				String text = shareText(db, p, base);
				if (text != null) {
					boolean json = "json".equals(get(p, "mode")), isHtml = "html".equals(get(p, "mode"));
					StubServer.reply(ex, 200, json ? "application/json; charset=utf-8" : isHtml ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", text);
					return;
				}
			} else if (pmid != null && path.startsWith("/apis/tapi/")) {
				Map<String, Object> c = citation(db, pmid);
				if (c != null) {
					StubServer.replyJson(ex, "{\"TITLE\":" + StubServer.json(str(c, "title")) + "}");
					return;
				}
			} else if (pmid != null && path.startsWith("/apis/pmidgvo/")) {
				String svg = graph(db, pmid, "d".equals(get(p, "t")), base);
				if (svg != null) {
					StubServer.reply(ex, 200, "image/svg+xml; charset=utf-8", svg);
					return;
				}
			} else if (pmid != null) {
				html = citationPage(db, pmid, ck, base);
			} else if (path.startsWith("/apis/tips/")) {
				Map<String, Object> t = first(db, "SELECT title, html FROM lit_tips WHERE name = ?", path.substring("/apis/tips/".length()));
				html = (t == null) ? null : page(str(t, "title"), str(t, "html"));
			} else if (path.equals("/apis/journal-feeds")) {
				if (isUser(db, ck)) {
					String js = journalFeeds(db, ck, p, ex.getRequestHeaders().getFirst("X-Requested-With") != null);
					if (js.startsWith("{")) {
						StubServer.replyJson(ex, js);
						return;
					}
					html = js;
				}
			} else if (path.equals("/apis/personal-data")) {
				html = isUser(db, ck) ? personalData(db, ck) : null;
			} else if (path.equals("/apis/select-topics")) {
				html = isUser(db, ck) ? selectTopics(db, ck, p) : null;
			} else if (path.equals("/apis/select-insts")) {
				html = isUser(db, ck) ? selectInsts(db, ck, p) : null;
			}
			if (html != null)
				StubServer.reply(ex, 200, "text/html; charset=utf-8", html);
			else
				StubServer.reply(ex, 404, "text/plain", "not found: " + path);
		} catch (SQLException | RuntimeException e) {
			e.printStackTrace();
			StubServer.reply(ex, 500, "text/plain", "error: " + e);
		}
	}

	// ---- search and feeds ----

	/**
	 * The PMIDs a search finds, newest first. Params as the app sends them: st (M Classic, C
	 * Clinical), keywords or subject (every word must occur in the title, abstract, conclusion,
	 * authors or subject terms), id (one PMID), FT / FTFREE (full text / free full text),
	 * njournals=on (nursing journals), language=english, mesh=human, pubtype, pubdate (days back),
	 * category and emphasis (Clinical: Precision keeps trials, meta-analyses and guidelines).
	 */
	static List<Integer> search(Connection db, Map<String, String> p) throws SQLException {
		StringBuilder where = new StringBuilder(" WHERE 1");
		List<Object> args = new ArrayList<Object>();
		// Clinical searches (st=C) read subject, others keywords. Each word adds a condition over
		// five columns, so every word must occur; an empty query adds none and finds all
		// citations.
		String q = "C".equals(get(p, "st")) ? get(p, "subject") : get(p, "keywords");
		for (String word : q.trim().split("\\s+")) {
			if (word.isEmpty())
				continue;
			where.append(" AND (c.title LIKE ? OR c.abstract LIKE ? OR c.conclusion LIKE ? OR c.authors LIKE ? OR c.mesh LIKE ?)");
			for (int i = 0; i < 5; i++)
				args.add("%" + word + "%");
		}
		if (!get(p, "id").isEmpty()) {
			where.append(" AND c.pmid = ?");
			args.add(get(p, "id"));
		}
		if ("t".equals(get(p, "FT")))
			where.append(" AND c.fulltext_url IS NOT NULL");
		if ("t".equals(get(p, "FTFREE")))
			where.append(" AND c.fulltext_url IS NOT NULL AND c.free_fulltext = 1");
		if ("on".equals(get(p, "njournals")))
			where.append(" AND j.nursing = 1");
		if ("english".equals(get(p, "language")))
			where.append(" AND c.language = 'eng'");
		if ("human".equals(get(p, "mesh")))
			where.append(" AND c.human = 1");
		if (!get(p, "pubtype").isEmpty()) {
			where.append(" AND c.pubtypes LIKE ?");
			// pubtypes holds names between bars, so %|Review|% matches only the whole name Review;
			// category does the same on clinical.
			args.add("%|" + get(p, "pubtype") + "|%");
		}
		if (get(p, "pubdate").matches("\\d+")) {
			where.append(" AND c.pubdate >= date('now', ?)");
			args.add("-" + get(p, "pubdate") + " days");
		}
		if (!get(p, "category").isEmpty()) {
			where.append(" AND c.clinical LIKE ?");
			args.add("%|" + get(p, "category") + "|%");
		}
		if ("Precision".equals(get(p, "emphasis")))
			where.append(" AND (c.pubtypes LIKE '%|Randomized Controlled Trial|%' OR c.pubtypes LIKE '%|Meta Analysis|%' OR c.pubtypes LIKE '%|Practice Guideline|%')");
		List<Integer> pmids = new ArrayList<Integer>();
		for (Map<String, Object> r : rows(db, "SELECT c.pmid" + CIT_FROM + where + " ORDER BY c.pubdate DESC, c.pmid DESC", args.toArray()))
			pmids.add(((Number) r.get("pmid")).intValue());
		return pmids;
	}

	/**
	 * One page of citations: {"total":n,"start":s,"citations":[...]}, from the start param.
	 * Citations newer than newSince (a date, or null) are marked UPDATED.
	 */
	static String page(Connection db, String ck, List<Integer> pmids, Map<String, String> p, String newSince) throws SQLException {
		// POS counts from 1 across pages: with lit_page_size unset (10) and start=10, positions 11
		// to 20 go out. A start past the end gives no citations but the same total.
		int size = Integer.parseInt(setting(db, "lit_page_size", "10"));
		int start = get(p, "start").matches("\\d+") ? Integer.parseInt(get(p, "start")) : 0;
		StringBuilder sb = new StringBuilder("{\"total\":" + pmids.size() + ",\"start\":" + start + ",\"citations\":[");
		for (int i = start; i < pmids.size() && i < start + size; i++) {
			Map<String, Object> c = citation(db, String.valueOf(pmids.get(i)));
			if (i > start)
				sb.append(',');
			// pubdate and newSince compare as text, which orders year-month-day strings by date; a
			// citation dated on newSince itself is not marked.
			sb.append(citationJson(db, c, i + 1, ck, newSince != null && str(c, "pubdate").compareTo(newSince) > 0));
		}
		return sb.append("]}").toString();
	}

	private static String citationJson(Connection db, Map<String, Object> c, int pos, String ck, boolean updated) throws SQLException {
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"PMID\":").append(StubServer.json(str(c, "pmid")));
		sb.append(",\"POS\":").append(StubServer.json(String.valueOf(pos)));
		sb.append(",\"AUTHORS\":").append(StubServer.json(str(c, "authors")));
		sb.append(",\"TITLE\":").append(StubServer.json(str(c, "title")));
		sb.append(",\"SOURCE\":").append(StubServer.json(source(c)));
		sb.append(",\"PUBTYPE\":").append(StubServer.json(pubTypes(c).get(0)));
		putIf(sb, "ABSTRACT", str(c, "abstract"));
		putIf(sb, "CONCLUSION", str(c, "conclusion"));
		putIf(sb, "PMCID", str(c, "pmcid"));
		putIf(sb, "PDF", str(c, "pdf_url"));
		if (c.get("fulltext_url") != null)
			sb.append(",\"FULLTEXT\":[{\"name\":").append(StubServer.json(c.get("free_fulltext").toString().equals("1") ? "Free full text" : "Full text"))
					.append(",\"url\":").append(StubServer.json(str(c, "fulltext_url"))).append("}]");
		if (updated)
			sb.append(",\"UPDATED\":\"true\",\"titlebackground\":\"#FFF3C4\"");
		if (!ck.isEmpty() && first(db, "SELECT pmid FROM lit_seen WHERE customer_key = ? AND pmid = ?", ck, c.get("pmid")) != null)
			sb.append(",\"SEEN\":\"true\"");
		sb.append(",\"jrnlcode\":").append(StubServer.json(str(c, "jcode")));
		sb.append(",\"jrnlcolor\":").append(StubServer.json(str(c, "jcolor")));
		sb.append(",\"jrnltextcolor\":").append(StubServer.json(str(c, "jtextcolor")));
		return sb.append('}').toString();
	}

	/**
	 * foru-feed?ck=K[&id=N]&start=S: no id = the For You timeline (citations on the user's topics),
	 * else a journal feed or a saved-search feed of the profile. Opening the first page marks the
	 * feed seen. Null for an unknown user or feed.
	 */
	static String feed(Connection db, String ck, Map<String, String> p) throws SQLException {
		if (!isUser(db, ck))
			return null;
		ensureProfile(db, ck);
		String key;
		List<Integer> pmids = new ArrayList<Integer>();
		String id = get(p, "id");
		if (id.isEmpty()) {
			key = "timeline";
			pmids = timeline(db, ck);
			StubServer.update(db, "UPDATE lit_profiles SET seen_intro = 1 WHERE customer_key = ?", ck);
		} else if (!id.matches("\\d+")) {
			return null;
		} else if (Integer.parseInt(id) < SAVED_SEARCH_FEED_BASE) {
			if (first(db, "SELECT journal_id FROM lit_subscriptions WHERE customer_key = ? AND journal_id = ?", ck, id) == null)
				return null;
			key = "jnl:" + id;
			for (Map<String, Object> r : rows(db, "SELECT pmid FROM lit_citations WHERE journal_id = ? ORDER BY pubdate DESC, pmid DESC", id))
				pmids.add(((Number) r.get("pmid")).intValue());
		} else {
			Map<String, Object> f = savedSearch(db, ck, Integer.parseInt(id) - SAVED_SEARCH_FEED_BASE);
			if (f == null)
				return null;
			key = "ss:" + str(f, "id");
			pmids = search(db, descriptionParams(str(f, "id")));
		}
		// since is read before the mark below is written, so the first page still flags what was
		// new before this opening. Later pages (start above 0) leave the mark alone.
		String since = feedSeen(db, ck, key);
		if (get(p, "start").isEmpty() || get(p, "start").equals("0"))
			StubServer.update(db, "INSERT OR REPLACE INTO lit_feed_seen (customer_key, feed, seen) VALUES (?, ?, date('now'))", ck, key);
		return page(db, ck, pmids, p, since);
	}

	private static List<Integer> timeline(Connection db, String ck) throws SQLException {
		List<Integer> pmids = new ArrayList<Integer>();
		for (Map<String, Object> r : rows(db, "SELECT DISTINCT c.pmid, c.pubdate FROM lit_citations c JOIN lit_user_topics t ON c.topics LIKE '%|' || t.topic_id || '|%'"
				+ " WHERE t.customer_key = ? ORDER BY c.pubdate DESC, c.pmid DESC", ck))
			pmids.add(((Number) r.get("pmid")).intValue());
		return pmids;
	}

	/** The saved search (an MLS/MLC favorite the sync stored) with this rowid, or null. */
	private static Map<String, Object> savedSearch(Connection db, String ck, int rowid) throws SQLException {
		return first(db, "SELECT rowid AS rid, id FROM favorites WHERE customer_key = ? AND rowid = ? AND deleted = 0 AND type IN ('MLS', 'MLC')", ck, rowid);
	}

	/** "MLS-364-st=M&keywords=heart+failure" as search params ('+' a space). */
	private static Map<String, String> descriptionParams(String description) {
		Map<String, String> p = new HashMap<String, String>();
		// Example: MLC-364-st=C&subject=asthma^FT=t gives st=C, subject=asthma and FT=t. Pairs
		// split on & or ^; a pair with no name before = is dropped, and only '+' is decoded.
		for (String pair : description.replaceFirst("^ML[SC]-364-", "").split("[&^]")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
		}
		return p;
	}

	/** The date a feed was last opened, else the new profile's start. */
	private static String feedSeen(Connection db, String ck, String key) throws SQLException {
		String seen = StubServer.firstString(db, "SELECT seen FROM lit_feed_seen WHERE customer_key = ? AND feed = ?", ck, key);
		if (seen == null && key.startsWith("jnl:"))
			seen = StubServer.firstString(db, "SELECT since FROM lit_subscriptions WHERE customer_key = ? AND journal_id = ?", ck, key.substring(4));
		return seen != null ? seen : StubServer.firstString(db, "SELECT initial_seen FROM lit_profiles WHERE customer_key = ?", ck);
	}

	private static int countNewer(Connection db, List<Integer> pmids, String since) throws SQLException {
		int n = 0;
		for (int pmid : pmids)
			if (str(citation(db, String.valueOf(pmid)), "pubdate").compareTo(since) > 0)
				n++;
		return n;
	}

	// ---- the For You profile ----

	/** A first call makes the profile: the default journals and topics, new since lit_new_days ago. */
	private static void ensureProfile(Connection db, String ck) throws SQLException {
		if (first(db, "SELECT customer_key FROM lit_profiles WHERE customer_key = ?", ck) != null)
			return;
		// With lit_new_days unset (21), initial_seen and the default subscriptions' since lie 21
		// days back, so citations of those days count as new at first.
		String back = "-" + setting(db, "lit_new_days", "21") + " days";
		StubServer.update(db, "INSERT INTO lit_profiles (customer_key, created, initial_seen) VALUES (?, datetime('now'), date('now', ?))", ck, back);
		StubServer.update(db, "INSERT INTO lit_subscriptions (customer_key, journal_id, since) SELECT ?, id, date('now', ?) FROM lit_journals WHERE default_sub = 1", ck, back);
		StubServer.update(db, "INSERT INTO lit_user_topics (customer_key, topic_id) SELECT ?, id FROM lit_topics WHERE is_default = 1", ck);
	}

	/**
	 * foru-profile?ck=K: {"has-seen-foru-intro":0|1,"timeline-updated":0|1,"feeds":[journal feeds
	 * (type 3) and saved-search feeds (type 6) with their counts of citations new since last opened]}.
	 */
	static String profile(Connection db, String ck) throws SQLException {
		ensureProfile(db, ck);
		Map<String, Object> prof = first(db, "SELECT seen_intro FROM lit_profiles WHERE customer_key = ?", ck);
		List<Integer> tl = timeline(db, ck);
		StringBuilder feeds = new StringBuilder();
		for (Map<String, Object> j : rows(db, "SELECT j.* FROM lit_journals j JOIN lit_subscriptions s ON s.journal_id = j.id WHERE s.customer_key = ? ORDER BY j.name", ck)) {
			List<Integer> pmids = new ArrayList<Integer>();
			for (Map<String, Object> r : rows(db, "SELECT pmid FROM lit_citations WHERE journal_id = ?", j.get("id")))
				pmids.add(((Number) r.get("pmid")).intValue());
			feeds.append(feeds.length() > 0 ? "," : "").append("{\"type\":").append(JOURNAL_FEED_TYPE)
					.append(",\"id\":").append(j.get("id"))
					.append(",\"name\":").append(StubServer.json(str(j, "name")))
					.append(",\"jrnlcode\":").append(StubServer.json(str(j, "code")))
					.append(",\"jrnlcolor\":").append(StubServer.json(str(j, "color")))
					.append(",\"jrnltextcolor\":").append(StubServer.json(str(j, "textcolor")))
					.append(",\"updatedcount\":").append(countNewer(db, pmids, feedSeen(db, ck, "jnl:" + j.get("id")))).append('}');
		}
		for (Map<String, Object> f : rows(db, "SELECT rowid AS rid, id FROM favorites WHERE customer_key = ? AND deleted = 0 AND type IN ('MLS', 'MLC') ORDER BY rowid", ck)) {
			List<Integer> pmids = search(db, descriptionParams(str(f, "id")));
			feeds.append(feeds.length() > 0 ? "," : "").append("{\"type\":").append(SAVED_SEARCH_TYPE)
					.append(",\"id\":").append(SAVED_SEARCH_FEED_BASE + ((Number) f.get("rid")).intValue())
					.append(",\"description\":").append(StubServer.json(str(f, "id")))
					.append(",\"updatedcount\":").append(countNewer(db, pmids, feedSeen(db, ck, "ss:" + str(f, "id")))).append('}');
		}
		// prof is never null here, since ensureProfile made the row; timeline-updated is 1 when
		// any timeline citation is newer than the timeline's feedSeen date.
		return "{\"has-seen-foru-intro\":" + prof.get("seen_intro") + ",\"timeline-updated\":" + (countNewer(db, tl, feedSeen(db, ck, "timeline")) > 0 ? 1 : 0)
				+ ",\"feeds\":[" + feeds + "]}";
	}

	// ---- citation pages, graphs and texts ----

	/**
	 * ncapi/<PMID> (and capi/<PMID>, the web link): the citation page, with links the app routes:
	 * searchdb: searches (authors, subjects) and related citations, viewdb://grapherence/<PMID>,
	 * web://opurl? full text, the PDF. A known ck marks the citation read.
	 */
	static String citationPage(Connection db, String pmid, String ck, String base) throws SQLException {
		Map<String, Object> c = citation(db, pmid);
		if (c == null)
			return null;
		if (isUser(db, ck))
			StubServer.update(db, "INSERT OR IGNORE INTO lit_seen (customer_key, pmid) VALUES (?, ?)", ck, c.get("pmid"));
		StringBuilder b = new StringBuilder();
		b.append("<p class=\"src\"><span style=\"background:").append(StubServer.html(str(c, "jcolor"))).append(";color:")
				.append(StubServer.html(str(c, "jtextcolor"))).append(";padding:2px 4px\">").append(StubServer.html(str(c, "jcode")))
				.append("</span> ").append(StubServer.html(source(c))).append("</p>");
		b.append("<h1>").append(StubServer.html(str(c, "title"))).append("</h1><p>");
		for (String a : str(c, "authors").split(",\\s*"))
			b.append("<a href=\"searchdb://?st=M&amp;keywords=").append(enc(a)).append("\">").append(StubServer.html(a)).append("</a> ");
		b.append("</p><p><i>").append(StubServer.html(String.join(", ", pubTypes(c)))).append("</i></p>");
		if (c.get("abstract") != null)
			b.append("<h2 id=\"abs\">Abstract</h2><p>").append(StubServer.html(str(c, "abstract"))).append("</p>");
		if (c.get("conclusion") != null)
			b.append("<p>").append(StubServer.html(str(c, "conclusion"))).append("</p>");
		b.append("<p>");
		if (c.get("fulltext_url") != null)
			b.append("<a href=\"web://opurl?").append(StubServer.html(str(c, "fulltext_url"))).append("\">Full text</a> &middot; ");
		if (c.get("pdf_url") != null)
			b.append("<a href=\"").append(StubServer.html(str(c, "pdf_url"))).append("\">PDF</a> &middot; ");
		b.append("<a href=\"viewdb://grapherence/").append(pmid).append("\">Grapherence</a></p>");
		if (c.get("mesh") != null) {
			b.append("<h2>Subjects</h2><p>");
			for (String m : str(c, "mesh").split(";\\s*"))
				b.append("<a href=\"searchdb://?st=M&amp;keywords=").append(enc(m)).append("\">").append(StubServer.html(m)).append("</a><br>");
			b.append("</p>");
		}
		List<Map<String, Object>> rel = related(db, c, 5);
		if (!rel.isEmpty()) {
			b.append("<h2>Related citations</h2><ul>");
			for (Map<String, Object> r : rel)
				b.append("<li><a href=\"searchdb://medline?id=").append(r.get("pmid")).append("\">").append(StubServer.html(str(r, "title"))).append("</a></li>");
			b.append("</ul>");
		}
		b.append("<p>PMID: ").append(pmid).append(c.get("pmcid") != null ? " &middot; " + StubServer.html(str(c, "pmcid")) : "").append("</p>");
		return page(str(c, "title"), b.toString());
	}

	/** Other citations sharing a topic, those sharing most first (then newest), with "shared". */
	private static List<Map<String, Object>> related(Connection db, Map<String, Object> c, int max) throws SQLException {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows(db, "SELECT pmid, title, pubdate, topics FROM lit_citations WHERE pmid <> ? ORDER BY pubdate DESC", c.get("pmid"))) {
			int shared = 0;
			// topics holds ids between bars, so the empty first part of the split is skipped;
			// |1|4| against |4|9| shares one topic.
			for (String t : str(c, "topics").split("\\|"))
				if (!t.isEmpty() && str(r, "topics").contains("|" + t + "|"))
					shared++;
			if (shared > 0) {
				r.put("shared", shared);
				out.add(r);
			}
		}
		// List.sort is stable, so citations sharing equally many topics keep the query's
		// newest-first order.
		out.sort((a, b) -> (Integer) b.get("shared") - (Integer) a.get("shared"));
		return out.size() > max ? out.subList(0, max) : out;
	}

	/**
	 * pmidgvo/<PMID>.svg: the citation among its related citations, by closeness (shared topics)
	 * or, with t=d, on a time axis. A title links to apis/capi/<PMID>, a circle to that
	 * citation's own graph.
	 */
	static String graph(Connection db, String pmid, boolean timeline, String base) throws SQLException {
		Map<String, Object> c = citation(db, pmid);
		if (c == null)
			return null;
		List<Map<String, Object>> rel = related(db, c, 8);
		int w = 600, h = 600;
		StringBuilder s = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + w
				+ "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\" font-family=\"sans-serif\" font-size=\"11\">");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(rel);
		all.add(0, c);
		String minDate = str(c, "pubdate"), maxDate = minDate;
		for (Map<String, Object> r : all) {
			minDate = str(r, "pubdate").compareTo(minDate) < 0 ? str(r, "pubdate") : minDate;
			maxDate = str(r, "pubdate").compareTo(maxDate) > 0 ? str(r, "pubdate") : maxDate;
		}
		if (timeline)
			s.append("<line x1=\"40\" y1=\"560\" x2=\"560\" y2=\"560\" stroke=\"#555\"/><text x=\"40\" y=\"580\">")
					.append(minDate).append("</text><text x=\"560\" y=\"580\" text-anchor=\"end\">").append(maxDate).append("</text>");
		for (int i = 0; i < all.size(); i++) {
			Map<String, Object> r = all.get(i);
			double x, y;
			if (timeline) {
				// The span is at least one day, so citations of a single date don't divide by
				// zero. With dates 10 days apart, one 5 days after the earliest gets x = 40 + 520
				// * 5 / 10 = 300. y cycles through eight rows from 60.
				long span = Math.max(1, days(maxDate) - days(minDate));
				x = 40 + 520.0 * (days(str(r, "pubdate")) - days(minDate)) / span;
				y = 60 + (i % 8) * 60;
			} else if (i == 0) {
				x = w / 2;
				y = h / 2;
			} else {
				// More shared topics draw a citation closer: 1 gives radius 240, 2 gives 160, 4
				// gives 120. Angles spread evenly by list order.
				double rad = 80 + 160.0 / (Integer) r.get("shared");
				double a = 2 * Math.PI * (i - 1) / rel.size();
				x = w / 2 + rad * Math.cos(a);
				y = h / 2 + rad * Math.sin(a);
			}
			if (i > 0 && !timeline)
				s.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%.0f\" y2=\"%.0f\" stroke=\"#bbb\"/>", w / 2, h / 2, x, y));
			String t = str(r, "title");
			s.append(String.format("<a xlink:href=\"viewdb://grapherence/%s\"><circle cx=\"%.0f\" cy=\"%.0f\" r=\"%d\" fill=\"%s\"/></a>",
					r.get("pmid"), x, y, i == 0 ? 14 : 9, i == 0 ? "#C62828" : "#1F4E79"));
			s.append(String.format("<a xlink:href=\"%sapis/capi/%s\"><text x=\"%.0f\" y=\"%.0f\" text-anchor=\"middle\">%s</text></a>",
					base, r.get("pmid"), x, y - 16, StubServer.html(t.length() > 40 ? t.substring(0, 40) + "..." : t)));
		}
		return s.append("</svg>").toString();
	}

	/**
	 * ecittext?ck&pmid: format=pdfinfo&mode=json gives {"pmcids":{"status":true|false}} (whether
	 * there is a PDF); type=facebook|twitter|tweet...|messaging|google+|translate&mode=text a text
	 * for that app; format=citation|abstract|pdf with mode=text|html the citation in that form.
	 */
	static String shareText(Connection db, Map<String, String> p, String base) throws SQLException {
		Map<String, Object> c = citation(db, get(p, "pmid"));
		if (c == null)
			return null;
		String link = base + "apis/capi/" + c.get("pmid");
		String format = get(p, "format"), type = get(p, "type").toLowerCase();
		// Order matters: pdfinfo is answered first, then any type (lower-cased, so Twitter
		// matches). Only when no type is sent are the citation forms of format used.
		if (format.equals("pdfinfo"))
			return "{\"pmcids\":{\"status\":" + (c.get("pdf_url") != null) + ",\"pmcid\":" + StubServer.json(str(c, "pmcid")) + "}}";
		if (type.contains("twitter") || type.contains("tweet")) {
			String t = str(c, "title");
			return (t.length() > 100 ? t.substring(0, 100) + "..." : t) + " " + link;
		}
		if (type.equals("translate"))
			return str(c, "title") + "\n\n" + (c.get("abstract") != null ? str(c, "abstract") : "");
		if (!type.isEmpty())
			return str(c, "title") + " " + source(c) + " " + link;
		String cite = str(c, "authors") + ". " + str(c, "title") + " " + source(c) + " PMID: " + c.get("pmid") + ".";
		String more = format.equals("abstract") && c.get("abstract") != null ? str(c, "abstract")
				: format.equals("pdf") && c.get("pdf_url") != null ? "PDF: " + str(c, "pdf_url") : null;
		if ("html".equals(get(p, "mode")))
			return page(str(c, "title"), "<p>" + StubServer.html(cite) + "</p>" + (more != null ? "<p>" + StubServer.html(more) + "</p>" : "")
					+ "<p><a href=\"" + StubServer.html(link) + "\">" + StubServer.html(link) + "</a></p>");
		return cite + (more != null ? "\n\n" + more : "") + "\n\n" + link;
	}

	// ---- the profile's pages ----

	/**
	 * journal-feeds?ck&pl: every journal with a Follow/Unfollow button. The buttons ask
	 * journal-feeds?...&add=<id> or &remove=<id> by XMLHttpRequest (X-Requested-With, answered
	 * with JSON {"status":1,"subscribed":bool}); a plain request with add/remove shows the page.
	 */
	static String journalFeeds(Connection db, String ck, Map<String, String> p, boolean xhr) throws SQLException {
		ensureProfile(db, ck);
		// add wins when both are sent, and subscribed is true only for an add. An unknown or
		// non-numeric id changes nothing and gets the page, even from XMLHttpRequest.
		String change = !get(p, "add").isEmpty() ? get(p, "add") : get(p, "remove");
		if (change.matches("\\d+") && first(db, "SELECT id FROM lit_journals WHERE id = ?", change) != null) {
			if (!get(p, "add").isEmpty())
				StubServer.update(db, "INSERT OR IGNORE INTO lit_subscriptions (customer_key, journal_id, since) VALUES (?, ?, date('now'))", ck, change);
			else
				StubServer.update(db, "DELETE FROM lit_subscriptions WHERE customer_key = ? AND journal_id = ?", ck, change);
			if (xhr)
				return "{\"status\":1,\"subscribed\":" + get(p, "add").equals(change) + "}";
		}
		String self = "journal-feeds?ck=" + enc(ck) + "&pl=" + enc(get(p, "pl"));
		StringBuilder b = new StringBuilder("<h2>My Journals</h2><p>Follow a journal to see its new articles under My Journals.</p><table>");
		for (Map<String, Object> j : rows(db, "SELECT j.*, s.journal_id AS sub FROM lit_journals j LEFT JOIN lit_subscriptions s ON s.journal_id = j.id AND s.customer_key = ? ORDER BY j.name", ck)) {
			boolean sub = j.get("sub") != null;
			b.append("<tr><td><span style=\"background:").append(StubServer.html(str(j, "color"))).append(";color:").append(StubServer.html(str(j, "textcolor")))
					.append(";padding:2px 4px\">").append(StubServer.html(str(j, "code"))).append("</span></td><td>").append(StubServer.html(str(j, "name")))
					.append("</td><td><button data-id=\"").append(j.get("id")).append("\" data-sub=\"").append(sub).append("\" onclick=\"toggle(this)\">")
					.append(sub ? "Unfollow" : "Follow").append("</button></td></tr>");
		}
		b.append("</table><script>function toggle(btn){var sub=btn.getAttribute('data-sub')=='true';var x=new XMLHttpRequest();")
				.append("x.open('GET','").append(self).append("&'+(sub?'remove':'add')+'='+btn.getAttribute('data-id'));")
				.append("x.setRequestHeader('X-Requested-With','XMLHttpRequest');")
				.append("x.onload=function(){var r=JSON.parse(x.responseText);btn.setAttribute('data-sub',r.subscribed);btn.textContent=r.subscribed?'Unfollow':'Follow';};x.send();}</script>");
		return page("My Journals", b.toString());
	}

	/** personal-data?ck: the account's details. */
	static String personalData(Connection db, String ck) throws SQLException {
		Map<String, Object> u = first(db, "SELECT * FROM users WHERE customer_key = ?", ck);
		Map<String, Object> inst = first(db, "SELECT i.name FROM lit_profiles p JOIN lit_institutions i ON i.id = p.institution_id WHERE p.customer_key = ?", ck);
		return page("Your Account", "<h2>Your Account</h2><p>Name: " + StubServer.html(str(u, "first_name") + " " + str(u, "last_name"))
				+ "<br>Email: " + StubServer.html(str(u, "email")) + "<br>Profession: " + StubServer.html(str(u, "profession"))
				+ "<br>Institution: " + (inst != null ? StubServer.html(str(inst, "name")) : "none") + "</p>");
	}

	/** select-topics?ck[&topic=<id>&on=0|1]: the topics the For You timeline follows. */
	static String selectTopics(Connection db, String ck, Map<String, String> p) throws SQLException {
		ensureProfile(db, ck);
		if (get(p, "topic").matches("\\d+") && first(db, "SELECT id FROM lit_topics WHERE id = ?", get(p, "topic")) != null) {
			if ("1".equals(get(p, "on")))
				StubServer.update(db, "INSERT OR IGNORE INTO lit_user_topics (customer_key, topic_id) VALUES (?, ?)", ck, get(p, "topic"));
			else
				StubServer.update(db, "DELETE FROM lit_user_topics WHERE customer_key = ? AND topic_id = ?", ck, get(p, "topic"));
		}
		StringBuilder b = new StringBuilder("<h2>Your Interests</h2><p>For You shows new articles on the topics you follow.</p><ul>");
		for (Map<String, Object> t : rows(db, "SELECT t.id, t.name, u.topic_id AS sel FROM lit_topics t LEFT JOIN lit_user_topics u ON u.topic_id = t.id AND u.customer_key = ? ORDER BY t.name", ck)) {
			boolean sel = t.get("sel") != null;
			b.append("<li>").append(sel ? "&#9745; " : "&#9744; ").append(StubServer.html(str(t, "name"))).append(" <a href=\"select-topics?ck=").append(enc(ck))
					.append("&amp;topic=").append(t.get("id")).append("&amp;on=").append(sel ? 0 : 1).append("\">").append(sel ? "Unfollow" : "Follow").append("</a></li>");
		}
		return page("Your Interests", b.append("</ul>").toString());
	}

	/** select-insts?ck[&inst=<id>]: the user's institution. */
	static String selectInsts(Connection db, String ck, Map<String, String> p) throws SQLException {
		ensureProfile(db, ck);
		if (get(p, "inst").matches("\\d+") && first(db, "SELECT id FROM lit_institutions WHERE id = ?", get(p, "inst")) != null)
			StubServer.update(db, "UPDATE lit_profiles SET institution_id = ? WHERE customer_key = ?", get(p, "inst"), ck);
		StringBuilder b = new StringBuilder("<h2>Your Institution</h2><ul>");
		for (Map<String, Object> i : rows(db, "SELECT i.id, i.name, p.customer_key AS sel FROM lit_institutions i LEFT JOIN lit_profiles p ON p.institution_id = i.id AND p.customer_key = ? ORDER BY i.name", ck)) {
			b.append("<li>").append(StubServer.html(str(i, "name")));
			b.append(i.get("sel") != null ? " (yours)" : " <a href=\"select-insts?ck=" + enc(ck) + "&amp;inst=" + i.get("id") + "\">Choose</a>");
			b.append("</li>");
		}
		return page("Your Institution", b.append("</ul>").toString());
	}

	// ---- helpers ----

	private static Map<String, Object> citation(Connection db, String pmid) throws SQLException {
		return pmid.matches("\\d+") ? first(db, "SELECT " + CIT_COLUMNS + CIT_FROM + " WHERE c.pmid = ?", Long.parseLong(pmid)) : null;
	}

	/** "Journal of Cardiac Care. 2026 Mar 02;41(2):101-110." */
	private static String source(Map<String, Object> c) {
		String[] d = str(c, "pubdate").split("-");
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		// pubdate must be year-month-day: a month part of 03 picks Mar. Any other form throws, and
		// handle answers 500.
		return str(c, "jname") + ". " + d[0] + " " + months[Integer.parseInt(d[1]) - 1] + " " + d[2] + ";" + str(c, "volume") + ":" + str(c, "pages") + ".";
	}

	private static List<String> pubTypes(Map<String, Object> c) {
		List<String> l = new ArrayList<String>();
		for (String t : str(c, "pubtypes").split("\\|"))
			if (!t.isEmpty())
				l.add(t);
		if (l.isEmpty())
			l.add("Journal Article");
		return l;
	}

	private static long days(String date) {
		return java.time.LocalDate.parse(date).toEpochDay();
	}

	private static boolean isUser(Connection db, String ck) throws SQLException {
		return !ck.isEmpty() && StubServer.firstString(db, "SELECT customer_key FROM users WHERE customer_key = ?", ck) != null;
	}

	private static String setting(Connection db, String name, String dflt) throws SQLException {
		String v = StubServer.firstString(db, "SELECT value FROM settings WHERE name = ?", name);
		return v != null ? v : dflt;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
				+ StubServer.html(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#222}h1{font-size:1.3em}h2{font-size:1.1em}a{color:#1A3D7C}</style></head><body>"
				+ body + "</body></html>";
	}

	private static void putIf(StringBuilder sb, String key, String value) {
		if (value != null)
			sb.append(",\"").append(key).append("\":").append(StubServer.json(value));
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static String str(Map<String, Object> r, String col) {
		Object o = r.get(col);
		return o == null ? null : o.toString();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static List<Map<String, Object>> rows(Connection db, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++)
						r.put(md.getColumnLabel(i), rs.getObject(i));
					out.add(r);
				}
			}
		}
		return out;
	}

	private static Map<String, Object> first(Connection db, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> r = rows(db, sql, args);
		return r.isEmpty() ? null : r.get(0);
	}
}
