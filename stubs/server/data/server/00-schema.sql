-- The stand-in server's own data (stubs/server): the schema that the other scripts in this
-- folder fill, in name order. Category databases are built from ../categories/<catcode>.sql,
-- flashcard databases from ../flashcards/<name>.sql.

-- the categories every user is subscribed to (a preview key, apis/jop, only to those with preview 1);
-- the file is categories/<catcode>.db
CREATE TABLE categories (catcode INTEGER PRIMARY KEY, name TEXT NOT NULL, version INTEGER NOT NULL, meta_id INTEGER NOT NULL DEFAULT 0, preview INTEGER NOT NULL DEFAULT 0);

-- the resources sent to the device's res.db (ids 20001-29999 are device-bound)
CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT NOT NULL, version INTEGER NOT NULL, extra TEXT, blob BLOB);

-- the profile's features, e.g. ('grasp', '5')
CREATE TABLE features (name TEXT PRIMARY KEY, version TEXT NOT NULL);

-- registered users
CREATE TABLE users (customer_key TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, profession TEXT, partner_id TEXT, device_id TEXT, created INTEGER, password TEXT, inventory_id TEXT);

-- the server's stores, filled by the calls (stubs/server/java/stubserver)
-- favorites per key: id is the client's key "<type>-<catcode>-<code>"; seq orders the changes
CREATE TABLE favorites (customer_key TEXT NOT NULL, id TEXT NOT NULL, type TEXT, catcode TEXT, code TEXT, title TEXT, date TEXT, tags TEXT, deleted INTEGER NOT NULL DEFAULT 0, seq INTEGER NOT NULL, PRIMARY KEY (customer_key, id));
-- notes per key, one per place in a record
CREATE TABLE notes (customer_key TEXT NOT NULL, type TEXT NOT NULL, catcode TEXT NOT NULL, code TEXT NOT NULL, start_location TEXT NOT NULL, length TEXT, color TEXT, note TEXT, date TEXT, deleted INTEGER NOT NULL DEFAULT 0, seq INTEGER NOT NULL, PRIMARY KEY (customer_key, type, catcode, code, start_location));
-- the last change each client (clid) has been sent, per api ('fav', 'note')
CREATE TABLE sync_clients (customer_key TEXT NOT NULL, client_id TEXT NOT NULL, api TEXT NOT NULL, last_seq INTEGER NOT NULL, PRIMARY KEY (customer_key, client_id, api));
-- kept form answers (cmd=keepapi)
CREATE TABLE kept (customer_key TEXT, partner_id TEXT, url TEXT, ui INTEGER, ui_name TEXT, bundle_res_id TEXT, received INTEGER);
-- push tokens (cmd=gcmapi)
CREATE TABLE push_tokens (customer_key TEXT NOT NULL, device_id TEXT NOT NULL, token TEXT, PRIMARY KEY (customer_key, device_id));
-- usage counters (cogniq/update/srs)
CREATE TABLE counters (creator_id TEXT NOT NULL, catcode INTEGER NOT NULL, reccode INTEGER NOT NULL, count INTEGER NOT NULL, PRIMARY KEY (creator_id, catcode, reccode));
-- in-app actions listed by apis/in_app_action, in pos order; product_id holds space-separated ids
CREATE TABLE in_app_actions (pos INTEGER PRIMARY KEY, type TEXT NOT NULL, product_id TEXT, inv_type TEXT, title TEXT, url TEXT, preview_title TEXT, preview_url TEXT);
-- messages shown by messages/transmissions (lang NULL = every language)
CREATE TABLE messages (id INTEGER PRIMARY KEY, lang TEXT, title TEXT NOT NULL, body TEXT NOT NULL, created TEXT NOT NULL);
-- server settings, e.g. ('latest_build', '2.7.58') for apis/latest-app-check-api
CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT);
