-- Stand-in server data (stubs/server) for favorites, tags and notes: an account whose saved
-- literature search (a favorite as the website saves one, pinned) a sync brings to a new install;
-- the registration form gives kim.ross@example.org its key again.
INSERT INTO users (customer_key, first_name, last_name, email, profession, partner_id, created, password) VALUES
	('6b7c-8d9e-0a1b', 'Kim', 'Ross', 'kim.ross@example.org', 'nurse', '', 1705276800000, NULL);
INSERT INTO favorites (customer_key, id, type, catcode, code, title, date, tags, deleted, seq) VALUES
	('6b7c-8d9e-0a1b', 'MLS-364-st=M&keywords=asthma', 'MLS', '364', 'st=M&keywords=asthma', '', '2024-01-15 09:30:00', 'pin', 0, 1);
