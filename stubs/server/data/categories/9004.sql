-- Sample exam category (catcode 9004, records 4001-4999) for the stand-in server (stubs/server),
-- in the format of categories/9001.sql: two exam intro records (ct type 2, examid = ts.id) whose
-- guess:// links start the exam, a plain record (type 1) that a flashcard answer, the first exam
-- and its first question link to (it links to the survey), the index, and the exams: ts (one row
-- per exam), tq (its questions: choices separated by '|', lettered A, B, ...; answer = the right
-- letters joined by ',', empty for a survey question) and tp (exam properties). The builder masks
-- ct.html with resource 301 (pt rid/len).

CREATE TABLE pt (name TEXT, value TEXT);
INSERT INTO pt VALUES ('rid', '301'), ('len', '16');

CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, examid INTEGER, html BLOB);
INSERT INTO ct VALUES
	('4001', 'Anticoagulation practice exam', 2, 1,
		'<h1>Anticoagulation practice exam</h1><p>Five questions on anticoagulant and antiplatelet drugs.</p>'
		|| '<p><a href="guess://exam?mode=study&amp;isInfoView=NO">Study</a>: each answer is checked as you go.</p>'
		|| '<p><a href="guess://exam?mode=test&amp;isInfoView=NO">Test</a>: the score shows once you submit.</p>'
		|| '<p><a href="guess://exam?mode=test&amp;random=3&amp;instID=quick&amp;isInfoView=NO">Quick test</a>: three questions drawn at random.</p>'
		|| '<p><a href="guess://exam?mode=study&amp;isInfoView=YES">Study progress</a></p>'
		|| '<p>Reading: <a href="batman:4003">Anticoagulants overview</a></p>'),
	('4002', 'Course feedback', 2, 2,
		'<h1>Course feedback</h1><p>Three questions about this course; there are no wrong answers.</p>'
		|| '<p><a href="guess://exam?mode=survey&amp;instID=feedback&amp;isInfoView=NO">Start the survey</a></p>'),
	('4003', 'Anticoagulants overview', 1, NULL,
		'<a name="page0" id="page0"></a><h2 class="h">Anticoagulants</h2>'
		|| '<p><a href="batman:1004">Warfarin</a> (vitamin K antagonist), heparins, and the direct oral anticoagulants apixaban, rivaroxaban and dabigatran slow the clotting cascade.</p>'
		|| '<a name="page1" id="page1"></a><h2 class="h">Antiplatelets</h2><p>Aspirin and clopidogrel keep platelets from clumping.</p>'
		|| '<p>Tell us how the course went: <a href="batman:4002">Course feedback</a></p>');

CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, code INTEGER, page INTEGER, order_alpha INTEGER, text TEXT, image TEXT, a TEXT NOT NULL DEFAULT '', type INTEGER DEFAULT 0);
INSERT INTO catind (rowid, parent_id, sort_index, code, page, order_alpha, text, type) VALUES
	(1, -1, 1, 0, 0, 0, 'Exams', 0),
	(2, 1, 1, 4001, 0, 0, 'Anticoagulation practice exam', 2),
	(3, 1, 2, 4002, 0, 0, 'Course feedback', 2),
	(4, 1, 3, 4003, 0, 0, 'Anticoagulants overview', 1);

CREATE TABLE ts (id INTEGER PRIMARY KEY, title TEXT, description TEXT, about_code INTEGER, version INTEGER);
INSERT INTO ts VALUES
	(1, 'Anticoagulation practice exam', 'Anticoagulant and antiplatelet drugs', 4001, 1),
	(2, 'Course feedback', 'A short survey', 4002, 1);

CREATE TABLE tq (test_id INTEGER, q_order INTEGER, code INTEGER, question TEXT, choices TEXT, answer TEXT, explanation TEXT);
INSERT INTO tq VALUES
	(1, 1, 101, 'Which enzyme does aspirin inhibit irreversibly?',
		'Thrombin|Cyclooxygenase|Vitamin K epoxide reductase|Factor Xa', 'B',
		'Aspirin acetylates cyclooxygenase; platelets cannot make new enzyme, so the effect lasts their lifetime. See <a href="batman:4003">Anticoagulants overview</a>.'),
	(1, 2, 102, 'Warfarin blocks the recycling of which vitamin?',
		'Vitamin C|Vitamin D|Vitamin K|Vitamin B12', 'C',
		'Without recycled vitamin K the liver makes fewer working factors II, VII, IX and X.'),
	(1, 3, 103, 'Which of these are direct oral anticoagulants? Choose all that apply.',
		'Apixaban|Clopidogrel|Rivaroxaban|Heparin', 'A,C',
		'Apixaban and rivaroxaban block factor Xa. Clopidogrel is an antiplatelet; heparin is given by injection.'),
	(1, 4, 104, 'Which blood test is used to adjust the dose of warfarin?',
		'INR|aPTT|Platelet count|Troponin', 'A',
		'The INR (international normalised ratio) is kept at 2 to 3 for most indications.'),
	(1, 5, 105, 'What reverses unfractionated heparin?',
		'Vitamin K|Protamine sulfate|Idarucizumab|Naloxone', 'B',
		'Protamine binds heparin. Idarucizumab reverses dabigatran.'),
	(2, 1, 201, 'How useful were the flashcards?', 'Very useful|Somewhat useful|Not useful', '', ''),
	(2, 2, 202, 'How long did the practice exam take you?', 'Under 10 minutes|10 to 30 minutes|Over 30 minutes', '', ''),
	(2, 3, 203, 'Would you recommend this course?', 'Yes|No|Not sure', '', '');

CREATE TABLE tp (test_id INTEGER, name TEXT, value TEXT);
INSERT INTO tp VALUES (1, 'randomize', 'false'), (2, 'randomize', 'false');
