-- Sample drug-interactions category (catcode 9003) for the stand-in server (stubs/server), in the
-- content format of 9001 plus the tables dif.DIFDB reads: the interaction monographs (ct, codes
-- 3001-3999), the index tab SQLiteIndex.getInteractionTabs reads (id), and full text (docs). The
-- builder masks ct.html with resource 200 (pt rid/len, server/20-dif.sql).

CREATE TABLE pt (name TEXT, value TEXT);
INSERT INTO pt VALUES ('rid', '200'), ('len', '16'), ('type', 'interactions'), ('fts', 'true');

-- the drugs: code, generic name, class
CREATE TABLE drugs (code INTEGER PRIMARY KEY, generic TEXT NOT NULL, class TEXT);
INSERT INTO drugs VALUES
	(1, 'warfarin', 'Anticoagulant'),
	(2, 'aspirin', 'Antiplatelet'),
	(3, 'ibuprofen', 'NSAID'),
	(4, 'simvastatin', 'Statin'),
	(5, 'clarithromycin', 'Macrolide_antibiotic'),
	(6, 'fluoxetine', 'SSRI'),
	(7, 'tramadol', 'Opioid'),
	(8, 'oxycodone', 'Opioid'),
	(9, 'acetaminophen', 'Analgesic'),
	(10, 'sertraline', 'SSRI'),
	(11, 'lorazepam', 'Benzodiazepine');

-- the names one picks (generic or brand), each standing for one or more drugs
CREATE TABLE names (name TEXT NOT NULL, code INTEGER NOT NULL);
INSERT INTO names VALUES
	('warfarin', 1), ('Coumadin', 1), ('aspirin', 2), ('ibuprofen', 3), ('Advil', 3),
	('simvastatin', 4), ('Zocor', 4), ('clarithromycin', 5), ('fluoxetine', 6), ('Prozac', 6),
	('tramadol', 7), ('oxycodone', 8), ('acetaminophen', 9), ('Tylenol', 9),
	('Percocet', 8), ('Percocet', 9), ('sertraline', 10), ('lorazepam', 11);

-- interactions of two drugs: severity X (avoid), 1 (major), 2 (moderate), 3 (minor); code = monograph (ct.name)
CREATE TABLE interactions (codea INTEGER NOT NULL, codeb INTEGER NOT NULL, severity TEXT NOT NULL, code INTEGER NOT NULL);
INSERT INTO interactions VALUES
	(4, 5, 'X', 3001), (1, 2, '1', 3002), (1, 3, '1', 3003), (6, 7, '1', 3004), (10, 7, '1', 3005),
	(8, 11, '1', 3006), (2, 3, '2', 3007), (6, 1, '2', 3008), (1, 9, '3', 3009);

-- effects: text for one drug, text for several drugs having it (additive)
CREATE TABLE effects (id INTEGER PRIMARY KEY, single TEXT NOT NULL, effect TEXT NOT NULL);
INSERT INTO effects VALUES
	(1, 'May increase the risk of bleeding.', 'Additive risk of bleeding.'),
	(2, 'May cause drowsiness.', 'Additive central nervous system depression: drowsiness, slowed breathing.'),
	(3, 'Raises serotonin activity.', 'Additive serotonergic effect: watch for serotonin syndrome.'),
	(4, 'May irritate the stomach lining.', 'Additive risk of stomach ulcers and bleeding.');
CREATE TABLE drugeffects (code INTEGER NOT NULL, effectid INTEGER NOT NULL);
INSERT INTO drugeffects VALUES
	(1, 1), (2, 1), (3, 1), (6, 1), (10, 1),
	(7, 2), (8, 2), (11, 2),
	(6, 3), (7, 3), (10, 3),
	(2, 4), (3, 4);

-- the monographs, written once as (code, title, effect, management) and made into ct.html and docs
CREATE TEMP TABLE mono (code INTEGER, title TEXT, effect TEXT, management TEXT);
INSERT INTO mono VALUES
	(3001, 'Simvastatin + Clarithromycin',
		'Clarithromycin blocks the breakdown of simvastatin; its level rises many times over, with a risk of muscle damage (rhabdomyolysis).',
		'Avoid the combination. Pause simvastatin during the course of clarithromycin.'),
	(3002, 'Warfarin + Aspirin',
		'Aspirin inhibits platelets and irritates the stomach; with warfarin the risk of bleeding rises.',
		'Use together only when the benefit is clear; watch for signs of bleeding.'),
	(3003, 'Warfarin + Ibuprofen',
		'Ibuprofen inhibits platelets and may cause stomach bleeding; with warfarin the risk of bleeding rises.',
		'Prefer acetaminophen for pain; if ibuprofen is needed, keep the course short.'),
	(3004, 'Fluoxetine + Tramadol',
		'Both raise serotonin activity, with a risk of serotonin syndrome; fluoxetine also lowers the effect of tramadol and the seizure threshold.',
		'Avoid if possible; otherwise use low doses and watch for agitation, tremor and fever.'),
	(3005, 'Sertraline + Tramadol',
		'Both raise serotonin activity, with a risk of serotonin syndrome and seizures.',
		'Use low doses and watch for agitation, tremor and fever.'),
	(3006, 'Oxycodone + Lorazepam',
		'Additive depression of the central nervous system: deep sedation, slowed breathing, coma.',
		'Combine only when no other choice is adequate, at the lowest doses, for the shortest time.'),
	(3007, 'Aspirin + Ibuprofen',
		'Ibuprofen taken before low-dose aspirin may block its antiplatelet effect.',
		'Take aspirin at least 30 minutes before ibuprofen.'),
	(3008, 'Fluoxetine + Warfarin',
		'Fluoxetine weakens platelet function and may raise the INR; the risk of bleeding rises.',
		'Check the INR when fluoxetine is started or stopped.'),
	(3009, 'Warfarin + Acetaminophen',
		'Regular use of acetaminophen may raise the INR a little.',
		'Occasional doses need no change; check the INR with regular use.');
CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, examid INTEGER, html BLOB);
INSERT INTO ct SELECT code, title, 1, 0, '<a name="page0" id="page0"></a><h2 class="h">Effect</h2><p>' || effect
	|| '</p><a name="page1" id="page1"></a><h2 class="h">Management</h2><p>' || management || '</p>' FROM mono;

-- the index: tab 1 (table id) lists the monographs
CREATE TABLE id (drugid INTEGER, name TEXT);
INSERT INTO id VALUES (1, 'Interactions');
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, code INTEGER, page INTEGER, order_alpha INTEGER, text TEXT, image TEXT, a TEXT NOT NULL DEFAULT '', type INTEGER DEFAULT 1);
INSERT INTO catind (rowid, parent_id, sort_index, code, page, order_alpha, text) VALUES (1, -1, 1, 0, 0, 1, 'Interactions');
INSERT INTO catind (parent_id, sort_index, code, page, order_alpha, text)
	SELECT 1, ROW_NUMBER() OVER (ORDER BY title), code, 0, 1, title FROM mono;

-- full text of the monographs (docid = record code)
CREATE VIRTUAL TABLE docs USING fts4 (title, content);
INSERT INTO docs (docid, title, content) SELECT code, title, effect || ' ' || management FROM mono;
