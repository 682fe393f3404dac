-- Sample flashcard database for the stand-in server (stubs/server): the tables the app's
-- itemizedcontent.Deck and FlashCard read. Served as syncdb/profile?type=flashcards, named by the
-- FCD resource (server/30-grasp.sql). Card question and answer are ids of flashcards_data rows;
-- data types: text/plain, text/html, application/ub-link ("l:<app>:<record>:<type>"),
-- application/ub-note (one per card, shown over the answer).

CREATE TABLE decks (id INTEGER PRIMARY KEY, name TEXT, description TEXT, num_compartments INTEGER, date TEXT, deck_creator TEXT, created INTEGER);
INSERT INTO decks VALUES
	(1, 'Anticoagulants', 'How the common anticoagulant and antiplatelet drugs work and are reversed.', 5, '2024-01-15', 'Sample Author', 0),
	(2, 'Heart physiology', 'Rates, pacemaker and output of the heart.', 3, '2024-02-01', 'Sample Author', 0),
	(3, 'New deck', 'A deck without cards yet.', 5, '2024-03-01', NULL, 1);

CREATE TABLE flashcards (id INTEGER PRIMARY KEY, deck_id INTEGER, title TEXT, question INTEGER, answer INTEGER);
INSERT INTO flashcards VALUES
	(101, 1, 'Aspirin', 1, 2),
	(102, 1, 'Warfarin', 3, 4),
	(103, 1, 'Warfarin reversal', 5, 6),
	(104, 1, 'Anticoagulants overview', 7, 8),
	(201, 2, 'Heart rate', 10, 11),
	(202, 2, 'Pacemaker', 12, 13),
	(203, 2, 'Cardiac output', 14, 15);

CREATE TABLE flashcards_data (id INTEGER PRIMARY KEY, flashcard_id INTEGER, type TEXT, data BLOB);
INSERT INTO flashcards_data VALUES
	(1, 101, 'text/plain', CAST('Which enzyme does aspirin inhibit irreversibly?' AS BLOB)),
	(2, 101, 'text/plain', CAST('Cyclooxygenase (COX-1 and COX-2).' AS BLOB)),
	(3, 102, 'text/html', CAST('<b>Warfarin</b> works against which vitamin?' AS BLOB)),
	(4, 102, 'text/html', CAST('<p>Vitamin <b>K</b>: warfarin blocks vitamin K epoxide reductase, so the liver makes fewer working clotting factors (II, VII, IX, X).</p>' AS BLOB)),
	(5, 103, 'text/plain', CAST('How is serious bleeding on warfarin reversed?' AS BLOB)),
	(6, 103, 'text/plain', CAST('Intravenous vitamin K with prothrombin complex concentrate.' AS BLOB)),
	(7, 104, 'text/plain', CAST('Which drugs are anticoagulants, and which are antiplatelets?' AS BLOB)),
	(8, 104, 'application/ub-link', CAST('l:ub:4003:0' AS BLOB)),
	(9, 101, 'application/ub-note', CAST('Low doses act mainly on platelet COX-1.' AS BLOB)),
	(10, 201, 'text/plain', CAST('What is the normal resting heart rate of an adult?' AS BLOB)),
	(11, 201, 'text/plain', CAST('60 to 100 beats per minute.' AS BLOB)),
	(12, 202, 'text/plain', CAST('Which node is the natural pacemaker of the heart?' AS BLOB)),
	(13, 202, 'text/plain', CAST('The sinoatrial (SA) node.' AS BLOB)),
	(14, 203, 'text/plain', CAST('Cardiac output equals ...?' AS BLOB)),
	(15, 203, 'text/html', CAST('<p>Heart rate &times; stroke volume, about 5 litres a minute at rest.</p>' AS BLOB));
