-- Stand-in server data (stubs/server): what the launcher and home screen read from res.db.
-- Resource ids 800-899.

-- notes are on (UBActivity.hasNotesResource: the Notes category, the notes buttons and tabs)
INSERT INTO resources (id, type, version, extra, blob) VALUES (800, 'NTS', 1, 'Notes', X'');
-- blue (shared) notes are on (UBActivity.hasBlueNotesResource: the blue note colour)
INSERT INTO resources (id, type, version, extra, blob) VALUES (801, 'MBN', 1, 'My Blue Notes', X'');

-- the settings drawer's pages (apis/<name>?app=&pl=&ck=)
CREATE TABLE pages (name TEXT PRIMARY KEY, title TEXT NOT NULL, body TEXT NOT NULL);
INSERT INTO pages (name, title, body) VALUES
	('support', 'Get support', 'Write to support@example.org with your customer key; we answer within one working day.'),
	('feedback', 'Give feedback', 'Tell us what works and what does not: feedback@example.org.'),
	('about', 'About us', 'Quanetix publishes medical references for phones and tablets.'),
	('apps', 'All our apps', 'Quanetix Medical Reference for phones and tablets.'),
	('manage-content', 'Manage content', 'Your subscription includes every title in the catalogue; all of them are on this device.');

-- an account whose key is already on a device that has no content yet (launch routes it to a sync)
INSERT INTO users (customer_key, first_name, last_name, email, profession, partner_id, created) VALUES
	('8a00-0c11-5e72', 'Kim', 'Ray', 'kim.ray@example.org', 'nursing', '', 1705276800000);

-- what the server offers for preview: a preview key (apis/jop) is subscribed to this category alone
UPDATE categories SET preview = 1 WHERE catcode = 9001;
