-- Stand-in server data (stubs/server): what the server itself owns. Resource ids 500-599 and the licence, 20001.

-- links to the server's own host open inside the app (UBUrl.useInternalBrowser reads IWL extras)
INSERT INTO resources (id, type, version, extra, blob) VALUES (500, 'IWL', 1, '127.0.0.1', X'');

-- the device-bound licence (ids 20001-29999), sent to every device as the vendor's server sends one
-- bound to it; only the vendor's decoder reads it (utility.DanFish decodes nothing here)
INSERT INTO resources (id, type, version, extra, blob) VALUES (20001, 'LIC', 1, NULL, X'9E4C27B1D3058AF6613C8E52F0B97D1A24E8C6057B3F9D12A6508CE47F21B93D');

-- the newest build of the app; apis/latest-app-check-api compares the app's build with it
INSERT INTO settings (name, value) VALUES ('latest_build', '2.7.58');

-- the in-app actions apis/in_app_action lists
INSERT INTO in_app_actions (pos, type, product_id, inv_type, title, url, preview_title, preview_url)
	VALUES (1, 'purchase', 'full_access_1yr', 'INAPPSUB', 'Full access, one year', NULL, NULL, NULL);

-- messages messages/transmissions shows
INSERT INTO messages (id, lang, title, body, created) VALUES (1, NULL, 'Welcome', 'Pull down on the list of titles to check for updates.', '2024-01-15');

-- sample accounts: one with a password (the account pages sign it in; the registration form
-- refuses its e-mail), and one whose favorites and notes a sync brings to a new device (the
-- registration form gives a known e-mail its key again)
INSERT INTO users (customer_key, first_name, last_name, email, profession, partner_id, created, password) VALUES
	('5a11-9c2e-7d40', 'Sam', 'Park', 'sam.park@example.org', 'physician', '', 1705276800000, 'sample-pass'),
	('0f1e-2d3c-4b5a', 'Lee', 'Chen', 'lee.chen@example.org', 'pharmacy', '', 1705276800000, NULL);
INSERT INTO favorites (customer_key, id, type, catcode, code, title, date, tags, deleted, seq) VALUES
	('0f1e-2d3c-4b5a', 'FTD-9001-1004', 'FTD', '9001', '1004', 'Warfarin', '2024-01-15 09:30:00', 'anticoagulants', 0, 1);
INSERT INTO notes (customer_key, type, catcode, code, start_location, length, color, note, date, deleted, seq) VALUES
	('0f1e-2d3c-4b5a', 'FTD', '9002', '2001', 'blood pressure persistently', 14, 'yellow', 'Recheck in two weeks.', '2024-01-16 10:00:00', 0, 1);
