-- Stand-in server data (stubs/server): what the server itself owns. Resource ids 500-599.

-- links to the server's own host open inside the app (UBUrl.useInternalBrowser reads IWL extras)
INSERT INTO resources (id, type, version, extra, blob) VALUES (500, 'IWL', 1, '127.0.0.1', X'');

-- the newest build of the app; apis/latest-app-check-api compares the app's build with it
INSERT INTO settings (name, value) VALUES ('latest_build', '2.7.58');

-- the in-app actions apis/in_app_action lists
INSERT INTO in_app_actions (pos, type, product_id, inv_type, title, url, preview_title, preview_url)
	VALUES (1, 'purchase', 'full_access_1yr', 'INAPPSUB', 'Full access, one year', NULL, NULL, NULL);

-- messages messages/transmissions shows
INSERT INTO messages (id, lang, title, body, created) VALUES (1, NULL, 'Welcome', 'Pull down on the list of titles to check for updates.', '2024-01-15');
