-- The stand-in server's own data (stubs/server): the schema that the other scripts in this
-- folder fill, in name order. Category databases are built from ../categories/<catcode>.sql,
-- flashcard databases from ../flashcards/<name>.sql.

-- the categories every user is subscribed to; the file is categories/<catcode>.db
CREATE TABLE categories (catcode INTEGER PRIMARY KEY, name TEXT NOT NULL, version INTEGER NOT NULL, meta_id INTEGER NOT NULL DEFAULT 0);

-- the resources sent to the device's res.db (never an id in 20001-29999)
CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT NOT NULL, version INTEGER NOT NULL, extra TEXT, blob BLOB);

-- the profile's features, e.g. ('grasp', '5')
CREATE TABLE features (name TEXT PRIMARY KEY, version TEXT NOT NULL);

-- registered users
CREATE TABLE users (customer_key TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, profession TEXT, partner_id TEXT, device_id TEXT, created INTEGER);
