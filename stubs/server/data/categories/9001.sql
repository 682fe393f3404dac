-- Sample content category 9001 "Drug Handbook" (stubs/server: built into categories/9001.db and
-- served by syncdb). The format every content category has:
--   ct(name, title, type, examid, html)  one row per record; name = record code as text. Record
--        codes are unique over all categories (9001: 1001-1999, 9002: 2001-2999), because a link
--        names a code only. type 2 = an exam's introduction (examid = ts.id), else 1. html is the
--        page body, kept readable here: the server masks it when it builds the file, with the
--        blob of resource pt.rid (server/10-content.sql), html[i] ^ mask[i % pt.len].
--   pt(name, value)  properties: rid, len (mask), css (extra style sheet), fts=true (full text in
--        docs), icon72 and banner1242 (names of dt rows), type (interactions | dictionary).
--   dt(name, data)  images: the category icon, banner, index icons and pictures.
--   catind  the index: rows with parent_id -1 are tabs (code > 0: the tab opens that record);
--        children are listed per parent in sort_index order (1-based, inserted in that order);
--        code 0 = a sub-index (its rows have parent_id = its rowid); order_alpha 1 = an
--        alphabetical list (jump box from 60 rows); page = the section the entry opens at;
--        a = an anchor id instead ('' for none, never NULL); type 2 = an exam.
--   sections(parent_id, sort_index, label)  jump labels of an alphabetical list.
--   docs  FTS4 (title, content): docid = record code, content = the record's plain text.
-- Links in html (other areas may link to these records the same way):
--   batman:1001        record 1001 (any category)       batman:1001-0-3   record 1001 at section 3
--   #page3             section 3 of this record          cat:9001-aspirin.png   picture of dt (catcode-name)
--   img:<resource id>-<name>   an entry of a resource bundle
-- A record's URL is batman:<code>-<toc>-<section> (toc 0 but for journal articles). Sections
-- are <a name="pageN" id="pageN"></a> followed by <h2 class="h"> (level 0), "h2", "h3" or "h4";
-- a style="background-color:..;color:.." on the heading colours its entry in the sections list.
-- Cross-links of a record are the records of its own category that its html links to.

CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, examid INTEGER, html BLOB);
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT);
CREATE VIRTUAL TABLE docs USING fts4(title, content);

INSERT INTO pt (name, value) VALUES ('rid', '100'), ('len', '16'), ('fts', 'true'), ('icon72', 'icon.png'), ('banner1242', 'banner.png'), ('css', 'p.caution { color: #B71C1C; font-weight: bold; } p.sample { font-size: 0.85em; color: #616161; }');
INSERT INTO dt (name, data) VALUES
	('icon.png', X'89504E470D0A1A0A0000000D494844520000004800000048080600000055EDB347000000EC4944415478DAEDDCBB0D02311045519AD812E993CE1E31121B80FFF6096EBCD2C9569E99C7F57C3D74DFC88FE7C7B6074AE5B6004AA79603CAA0A607CA244D0794499B022893370C288BD515288BD605288BD714289BD404289B5515289B5605289B07A825500EE92FA01C16A09A4039344035807278804A80A24F244080EA0181F982040810A02E40406E90000102040810204080000910A0864090FCCD0302341A0892570D40CD8120799B2F0732FE02A81CC8081EA0722063C006C94DDA7701B2CC621DCA425D97853A2B99967AAD853B2C500BE6729AC27113E7715AC25C0E2C39D1E5C8DBEE404BF4062B25D5BE8A945CD80000000049454E44AE426082'),
	('banner.png', X'89504E470D0A1A0A0000000D49484452000000F00000003C0806000000587F375D0000009C4944415478DAEDD3310D000008C0304C20119F38031D901E35B06491D503DC142280810103030606030306060C0C18180C0C18183030181830306060C0C06060C0C08081010383810103030606030306060C0C18180C0C18183030606030306060C0C06060C0C08081010383810103030606038B0006060C0C18180C0C18183030606030306060C0C06060C0C080810103838101030306060C0C1F2CC7540D94A585FE750000000049454E44AE426082'),
	('pill.png', X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF4000000664944415478DAEDD7310EC0200C0441FE96826FE6A74B8D142989C1F88A2BB6449ACAD8EDBA7BAB2CF28897520004DB0260B13080CDFD0290D42700C9690338D42380C319300128CA00030CD00178124A00CABF636F44324BA9C45A2E7198C89C6612C7695A035DB0719E3D3497670000000049454E44AE426082'),
	('classes.png', X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000002E4944415478DAEDCEA10D00000803B0FD1F3E46C0193315F5CD4EAE29020202020202020202020202020202EDC003552918978AB852330000000049454E44AE426082'),
	('aspirin.png', X'89504E470D0A1A0A0000000D4948445200000060000000600806000000E2987738000001A34944415478DAEDDD4172C4200C04C0FDFF63FD85E40DD9729891E803E7C0B4D954D9027D9EE7F918B93165A23F5F0E0007C31E89724BE8B51837865E8521F83084E0C310820F43083F8C20F83084F0C308820F43083F8C20FC3082F0C308C20F23083F8C20FC3082F0C3080006014CFB7D1D31DFE6C56C7845321260D31BDA5700B67E12AC5857C3246F2808A805B8BE1446F8E1F5A626B4AD02EF75801BC38FACFDF424B6D7A2BE02707BF8477338F587A7968FAF00985EC37F14C0D37F781778FAC3BB00401180F003080096026C3DD5080000807F01F0FB1FFA3FE0E90FEF02000000000000000000000000000000000080E1005EC67D016017F81E0000C022001FE501CC0380A0320E80E2DC7071AE5D102E4FB70B161ED07044E98F0010169F92744CD541ED1907B55D555000E0B28E0B6E4B715D4DC9045DD85432595796154CDAA57D450B706D65D9A2DC9C6B640120842FEF8650707D3D8482060E100A5A98402868E2A38D95466E1AB96965A899A7669EDAD96AE8ACA1B396E6E50053208EE6B1FD5B6CFDB7E95BAA126AAB326E2B8EAAAB47DA5EAB59BFB6EDA7DAEBC72FBAADC178497457CF0000000049454E44AE426082');

INSERT INTO ct (name, title, type, examid, html) VALUES ('1001', 'Aspirin', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Aspirin (acetylsalicylic acid) is a nonsteroidal anti-inflammatory drug that irreversibly blocks cyclooxygenase. It relieves pain and fever and, at low doses, keeps platelets from clumping.</p><p>Compare <a href="batman:1002">Ibuprofen</a> and <a href="batman:1003">Acetaminophen</a>. <a href="cat:9001-aspirin.png">Picture of a tablet</a>.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Dosage</h2><a name="page2" id="page2"></a><h2 class="h2">Adults</h2><p>Pain or fever: 325&#8211;650 mg every 4&#8211;6 hours as needed, at most 4 g a day.</p><a name="page3" id="page3"></a><h2 class="h3">Antiplatelet use</h2><p>75&#8211;100 mg once a day.</p><a name="page4" id="page4"></a><h2 class="h2">Children</h2><p>Avoid in children and teenagers with a viral illness: risk of Reye syndrome.</p><a name="page5" id="page5"></a><h2 class="h">Interactions</h2><p>Bleeding is more likely with <a href="batman:1004">warfarin</a>. Regular ibuprofen can blunt the antiplatelet effect; see <a href="batman:1002-0-3">Ibuprofen: interactions</a>. Back to <a href="#page1">Dosage</a>.</p><a name="page6" id="page6"></a><h2 class="h" style="background-color:#B71C1C;color:#FFFFFF">Warnings</h2><p class="caution">Stop before surgery as advised; watch for stomach bleeding.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('1002', 'Ibuprofen', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Ibuprofen is a nonsteroidal anti-inflammatory drug that reversibly blocks cyclooxygenase. See also <a href="batman:1001">Aspirin</a>.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Dosage</h2><a name="page2" id="page2"></a><h2 class="h2">Adults</h2><p>200&#8211;400 mg every 4&#8211;6 hours as needed; at most 1.2 g a day without a prescriber.</p><a name="page3" id="page3"></a><h2 class="h">Interactions</h2><p>Taken before <a href="batman:1001-0-3">low-dose aspirin</a> it can reduce aspirin&#8217;s effect on platelets. Bleeding risk rises with <a href="batman:1004">warfarin</a>.</p><a name="page4" id="page4"></a><h2 class="h">Warnings</h2><p class="caution">Kidney injury and stomach bleeding, more so in older adults.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('1003', 'Acetaminophen', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Acetaminophen (paracetamol) relieves pain and fever; it has little anti-inflammatory effect. Compare <a href="batman:1001">Aspirin</a> and <a href="batman:1002">Ibuprofen</a>.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Dosage</h2><p>Adults: 500&#8211;1000 mg every 4&#8211;6 hours, at most 4 g a day (less with liver disease or alcohol use).</p><a name="page2" id="page2"></a><h2 class="h">Overdose</h2><p class="caution">Liver damage can follow an overdose without early symptoms; treat promptly.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('1004', 'Warfarin', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Warfarin is an oral anticoagulant that blocks vitamin K epoxide reductase. It is used in <a href="batman:2002">atrial fibrillation</a> and venous thromboembolism.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Monitoring</h2><p>Dose to an INR of 2&#8211;3 for most indications; check the INR often when starting.</p><a name="page2" id="page2"></a><h2 class="h">Interactions</h2><p>Many drugs change its effect. <a href="batman:1001">Aspirin</a> and <a href="batman:1002">ibuprofen</a> raise the risk of bleeding.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('1005', 'About the Drug Handbook', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">About</h2><p>This handbook describes a few common drugs. Find a drug under <b>Drugs A-Z</b> or by class under <b>Drug Classes</b>, or search the index and the full text.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Using a topic</h2><p>The sections button lists a topic&#8217;s sections; the cross-links button lists the topics it links to.</p>');

INSERT INTO docs (docid, title, content) VALUES
	(1001, 'Aspirin', 'Overview. Aspirin (acetylsalicylic acid) is a nonsteroidal anti-inflammatory drug that irreversibly blocks cyclooxygenase. It relieves pain and fever and, at low doses, keeps platelets from clumping. Compare Ibuprofen and Acetaminophen . Picture of a tablet . Sample content for testing the reader; not for clinical use. Dosage. Adults. Pain or fever: 325–650 mg every 4–6 hours as needed, at most 4 g a day. Antiplatelet use. 75–100 mg once a day. Children. Avoid in children and teenagers with a viral illness: risk of Reye syndrome. Interactions. Bleeding is more likely with warfarin . Regular ibuprofen can blunt the antiplatelet effect; see Ibuprofen: interactions . Back to Dosage . Warnings. Stop before surgery as advised; watch for stomach bleeding.'),
	(1002, 'Ibuprofen', 'Overview. Ibuprofen is a nonsteroidal anti-inflammatory drug that reversibly blocks cyclooxygenase. See also Aspirin . Sample content for testing the reader; not for clinical use. Dosage. Adults. 200–400 mg every 4–6 hours as needed; at most 1.2 g a day without a prescriber. Interactions. Taken before low-dose aspirin it can reduce aspirin’s effect on platelets. Bleeding risk rises with warfarin . Warnings. Kidney injury and stomach bleeding, more so in older adults.'),
	(1003, 'Acetaminophen', 'Overview. Acetaminophen (paracetamol) relieves pain and fever; it has little anti-inflammatory effect. Compare Aspirin and Ibuprofen . Sample content for testing the reader; not for clinical use. Dosage. Adults: 500–1000 mg every 4–6 hours, at most 4 g a day (less with liver disease or alcohol use). Overdose. Liver damage can follow an overdose without early symptoms; treat promptly.'),
	(1004, 'Warfarin', 'Overview. Warfarin is an oral anticoagulant that blocks vitamin K epoxide reductase. It is used in atrial fibrillation and venous thromboembolism. Sample content for testing the reader; not for clinical use. Monitoring. Dose to an INR of 2–3 for most indications; check the INR often when starting. Interactions. Many drugs change its effect. Aspirin and ibuprofen raise the risk of bleeding.'),
	(1005, 'About the Drug Handbook', 'About. This handbook describes a few common drugs. Find a drug under Drugs A-Z or by class under Drug Classes , or search the index and the full text. Sample content for testing the reader; not for clinical use. Using a topic. The sections button lists a topic’s sections; the cross-links button lists the topics it links to.');

-- rowid, parent_id, sort_index, text, code, page, order_alpha, image, a, type
INSERT INTO catind (rowid, parent_id, sort_index, text, code, page, order_alpha, image, a, type) VALUES
	(1, -1, 1, 'Drugs A-Z', 0, 0, 1, 'pill.png', '', 1),
	(2, -1, 2, 'Drug Classes', 0, 0, 0, 'classes.png', '', 1),
	(3, -1, 3, 'About', 1005, 0, 0, NULL, '', 1),
	(4, -1, 4, 'Index of terms', 0, 0, 1, NULL, '', 1),
	(10, 1, 1, 'Acetaminophen', 1003, 0, 0, NULL, '', 1),
	(11, 1, 2, 'Aspirin', 1001, 0, 0, NULL, '', 1),
	(12, 1, 3, 'Ibuprofen', 1002, 0, 0, NULL, '', 1),
	(13, 1, 4, 'Warfarin', 1004, 0, 0, NULL, '', 1),
	(20, 2, 1, 'Analgesics', 0, 0, 1, NULL, '', 1),
	(21, 2, 2, 'Anticoagulants and antiplatelets', 0, 0, 0, NULL, '', 1),
	(30, 20, 1, 'Acetaminophen', 1003, 0, 0, NULL, '', 1),
	(31, 20, 2, 'Aspirin', 1001, 0, 0, NULL, '', 1),
	(32, 20, 3, 'Ibuprofen', 1002, 0, 0, NULL, '', 1),
	(40, 21, 1, 'Aspirin, antiplatelet dose', 1001, 3, 0, NULL, '', 1),
	(41, 21, 2, 'Warfarin', 1004, 0, 0, NULL, '', 1);

-- Index of terms: an alphabetical list long enough (60 rows or more) for the jump box
INSERT INTO catind (rowid, parent_id, sort_index, text, code, page, order_alpha, image, a, type) VALUES
	(100, 4, 1, 'Acetaminophen', 1003, 0, 0, NULL, '', 1),
	(101, 4, 2, 'Acetaminophen dosage', 1003, 1, 0, NULL, '', 1),
	(102, 4, 3, 'Acetaminophen overdose', 1003, 2, 0, NULL, '', 1),
	(103, 4, 4, 'Acetylsalicylic acid', 1001, 0, 0, NULL, '', 1),
	(104, 4, 5, 'Adults, aspirin dosage', 1001, 2, 0, NULL, '', 1),
	(105, 4, 6, 'Adults, ibuprofen dosage', 1002, 2, 0, NULL, '', 1),
	(106, 4, 7, 'Alcohol use and acetaminophen', 1003, 1, 0, NULL, '', 1),
	(107, 4, 8, 'Anti-inflammatory drugs', 1002, 0, 0, NULL, '', 1),
	(108, 4, 9, 'Anticoagulants', 1004, 0, 0, NULL, '', 1),
	(109, 4, 10, 'Antiplatelet dose of aspirin', 1001, 3, 0, NULL, '', 1),
	(110, 4, 11, 'Aspirin', 1001, 0, 0, NULL, '', 1),
	(111, 4, 12, 'Aspirin dosage', 1001, 1, 0, NULL, '', 1),
	(112, 4, 13, 'Aspirin interactions', 1001, 5, 0, NULL, '', 1),
	(113, 4, 14, 'Aspirin warnings', 1001, 6, 0, NULL, '', 1),
	(114, 4, 15, 'Atrial fibrillation and warfarin', 1004, 0, 0, NULL, '', 1),
	(115, 4, 16, 'Bleeding risk, aspirin', 1001, 5, 0, NULL, '', 1),
	(116, 4, 17, 'Bleeding risk, ibuprofen', 1002, 3, 0, NULL, '', 1),
	(117, 4, 18, 'Bleeding risk, warfarin', 1004, 2, 0, NULL, '', 1),
	(118, 4, 19, 'Blood thinners', 1004, 0, 0, NULL, '', 1),
	(119, 4, 20, 'Children, aspirin', 1001, 4, 0, NULL, '', 1),
	(120, 4, 21, 'Clotting', 1004, 0, 0, NULL, '', 1),
	(121, 4, 22, 'Cross-links of a topic', 1005, 1, 0, NULL, '', 1),
	(122, 4, 23, 'Cyclooxygenase, aspirin', 1001, 0, 0, NULL, '', 1),
	(123, 4, 24, 'Cyclooxygenase, ibuprofen', 1002, 0, 0, NULL, '', 1),
	(124, 4, 25, 'Dosage, acetaminophen', 1003, 1, 0, NULL, '', 1),
	(125, 4, 26, 'Dosage, aspirin', 1001, 1, 0, NULL, '', 1),
	(126, 4, 27, 'Dosage, ibuprofen', 1002, 1, 0, NULL, '', 1),
	(127, 4, 28, 'Drug classes', 1005, 0, 0, NULL, '', 1),
	(128, 4, 29, 'Fever, acetaminophen', 1003, 0, 0, NULL, '', 1),
	(129, 4, 30, 'Fever, aspirin', 1001, 2, 0, NULL, '', 1),
	(130, 4, 31, 'Full-text search', 1005, 0, 0, NULL, '', 1),
	(131, 4, 32, 'Ibuprofen', 1002, 0, 0, NULL, '', 1),
	(132, 4, 33, 'Ibuprofen dosage', 1002, 1, 0, NULL, '', 1),
	(133, 4, 34, 'Ibuprofen interactions', 1002, 3, 0, NULL, '', 1),
	(134, 4, 35, 'Ibuprofen warnings', 1002, 4, 0, NULL, '', 1),
	(135, 4, 36, 'INR', 1004, 1, 0, NULL, '', 1),
	(136, 4, 37, 'Interactions, aspirin', 1001, 5, 0, NULL, '', 1),
	(137, 4, 38, 'Interactions, ibuprofen', 1002, 3, 0, NULL, '', 1),
	(138, 4, 39, 'Interactions, warfarin', 1004, 2, 0, NULL, '', 1),
	(139, 4, 40, 'Kidney injury, ibuprofen', 1002, 4, 0, NULL, '', 1),
	(140, 4, 41, 'Liver damage, acetaminophen', 1003, 2, 0, NULL, '', 1),
	(141, 4, 42, 'Liver disease, acetaminophen dose', 1003, 1, 0, NULL, '', 1),
	(142, 4, 43, 'Low-dose aspirin', 1001, 3, 0, NULL, '', 1),
	(143, 4, 44, 'Maximum daily dose, acetaminophen', 1003, 1, 0, NULL, '', 1),
	(144, 4, 45, 'Maximum daily dose, aspirin', 1001, 2, 0, NULL, '', 1),
	(145, 4, 46, 'Maximum daily dose, ibuprofen', 1002, 2, 0, NULL, '', 1),
	(146, 4, 47, 'Monitoring, warfarin', 1004, 1, 0, NULL, '', 1),
	(147, 4, 48, 'NSAIDs, aspirin', 1001, 0, 0, NULL, '', 1),
	(148, 4, 49, 'NSAIDs, ibuprofen', 1002, 0, 0, NULL, '', 1),
	(149, 4, 50, 'Older adults, ibuprofen', 1002, 4, 0, NULL, '', 1),
	(150, 4, 51, 'Overdose, acetaminophen', 1003, 2, 0, NULL, '', 1),
	(151, 4, 52, 'Pain, acetaminophen', 1003, 0, 0, NULL, '', 1),
	(152, 4, 53, 'Pain, aspirin', 1001, 2, 0, NULL, '', 1),
	(153, 4, 54, 'Paracetamol', 1003, 0, 0, NULL, '', 1),
	(154, 4, 55, 'Platelets', 1001, 0, 0, NULL, '', 1),
	(155, 4, 56, 'Reye syndrome', 1001, 4, 0, NULL, '', 1),
	(156, 4, 57, 'Sections of a topic', 1005, 1, 0, NULL, '', 1),
	(157, 4, 58, 'Stomach bleeding, aspirin', 1001, 6, 0, NULL, '', 1),
	(158, 4, 59, 'Stomach bleeding, ibuprofen', 1002, 4, 0, NULL, '', 1),
	(159, 4, 60, 'Surgery, stopping aspirin', 1001, 6, 0, NULL, '', 1),
	(160, 4, 61, 'Teenagers, aspirin', 1001, 4, 0, NULL, '', 1),
	(161, 4, 62, 'Venous thromboembolism', 1004, 0, 0, NULL, '', 1),
	(162, 4, 63, 'Vitamin K epoxide reductase', 1004, 0, 0, NULL, '', 1),
	(163, 4, 64, 'Warfarin', 1004, 0, 0, NULL, '', 1),
	(164, 4, 65, 'Warfarin interactions', 1004, 2, 0, NULL, '', 1),
	(165, 4, 66, 'Warfarin monitoring', 1004, 1, 0, NULL, '', 1),
	(166, 4, 67, 'Warnings, aspirin', 1001, 6, 0, NULL, '', 1),
	(167, 4, 68, 'Warnings, ibuprofen', 1002, 4, 0, NULL, '', 1);

INSERT INTO sections (parent_id, sort_index, label) VALUES (1, 1, 'A'), (1, 3, 'I'), (1, 4, 'W'), (20, 1, 'A'), (20, 3, 'I'),
	(4, 1, 'A'), (4, 16, 'B'), (4, 20, 'C'), (4, 25, 'D'), (4, 29, 'F'), (4, 32, 'I'), (4, 40, 'K'), (4, 41, 'L'), (4, 44, 'M'), (4, 48, 'N'), (4, 50, 'O'), (4, 52, 'P'), (4, 56, 'R'), (4, 57, 'S'), (4, 61, 'T'), (4, 62, 'V'), (4, 64, 'W');
