-- Sample content category 9002 "Clinical Guide" (stubs/server: built into categories/9002.db and
-- served by syncdb). Same format as categories/9001.sql, whose header describes the tables and
-- the link forms (batman:<code>, batman:<code>-0-<section>, #page<N>, cat:<catcode>-<name>).
-- Its tabs are Topics (0), By system (1) and Calculators (2); the body mass index record (2004)
-- is a calculator written in the page's own script.

CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, examid INTEGER, html BLOB);
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT);
CREATE VIRTUAL TABLE docs USING fts4(title, content);

INSERT INTO pt (name, value) VALUES ('rid', '101'), ('len', '16'), ('fts', 'true'), ('icon72', 'icon.png'), ('banner1242', 'banner.png');
INSERT INTO dt (name, data) VALUES
	('icon.png', X'89504E470D0A1A0A0000000D494844520000004800000048080600000055EDB347000000EB4944415478DAEDDCB90DC33010454197A3FE8B505BDFB1012BB0799313BC58C0640277F7755FD74BCF8DFC787E6C7BA0546E0BA0746A39A00C6A7AA04CD2744099B429803279C380B2585D81B2685D80B2784D81B2494D80B2595581B2695580B279805A02E590FE02CA6101AA099443035403288707A80428FA440204A81E10982F48800001EA0204E401091020408000010204089000016A0804C9DF3C2040A3812079D500D41C0892B7F97220E32F80CA818CE0012A0732066C90DCA47D1720CB2CD6A12CD47559A8B39269A9D75AB8C302B5606EA7291C37711EA725CCEDC092135D8EBCED0EB4446FF9EFFC91A9BE5B6E0000000049454E44AE426082'),
	('banner.png', X'89504E470D0A1A0A0000000D49484452000000F00000003C0806000000587F375D0000009C4944415478DAEDD3410D000008C430E49C7F11D8021D903E6A60C9AA93016E2A11C0C080810103838101030306060C0C06060C0C18180C0C18183030606030306060C0C08081C1C080810103838101030306060C0C06060C0C1818303018183030606030306060C0C08081C1C08081010383814500030306060C0C06060C0C1818303018183030606030306060C0C08081C1C0808101030306860F161DC5241CCCC8FDAE0000000049454E44AE426082'),
	('heart.png', X'89504E470D0A1A0A0000000D4948445200000060000000600806000000E2987738000001574944415478DAEDDDB17103310C004175A4FEEB4041760F1E3D0FB43640FEBC0D2512AF79BF5FA69B5B3EF4E78F03E060EC2B51BE25FA5A8C6F8CBE0A43F81842F81842F81842FC1841F81842FC1841F81842FC1841FC1841FC1841FC1841FC1841FC1841FC1801C04500C23E80207E8C00E00200211F44103F4600B01840B8030800960208760801C04200A10E2200000040FC1001000000E2870800000000000080201102000000000000200600000600000300800100C01C0680E0F70000A2000060420008FE1907409C180082FB0100448A0120B8250900829BF20020C48F7500580000E1C1F8E3C9B2363E808B00203C107F3CDCDAC607702100840FC61FCFD7B7F1C7028736FE5861D2C61F4B7CDAF8638D551B7F2C726BE38F55865DF827012CF3B4CE767FF85300163A5B69BE337C01700BC4D11E05C05688A44309B001233FFB16809318ABCEBB11E09328EBCF760BC0BF9D5FA3D0F0E86AEDE0350000000049454E44AE426082'),
	('calc.png', X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000002F4944415478DAEDCE210100000803304A51878E2484183713F3ABE9BDA412101010101010101010101010101048071E58300C880516B5B70000000049454E44AE426082');

INSERT INTO ct (name, title, type, examid, html) VALUES ('2001', 'Hypertension', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Hypertension is a blood pressure persistently at or above 130/80 mm Hg. It raises the risk of stroke, heart attack and kidney disease, and often comes with <a href="batman:2002">atrial fibrillation</a>.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Diagnosis</h2><p>Confirm with repeated readings, at home or with an ambulatory monitor (<a href="viewdb://medline/30100002">a trial of home telemonitoring</a>; <a href="searchdb://?st=M&amp;keywords=hypertension">more literature</a>).</p><a name="page2" id="page2"></a><h2 class="h">Treatment</h2><a name="page3" id="page3"></a><h2 class="h2">Lifestyle</h2><p>Less salt, regular exercise, less alcohol, and weight loss: check the <a href="batman:2004">body mass index</a>.</p><a name="page4" id="page4"></a><h2 class="h2">Medicines</h2><p>Thiazide diuretics, ACE inhibitors, angiotensin receptor blockers or calcium channel blockers. Back to <a href="#page1">Diagnosis</a>.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('2002', 'Atrial fibrillation', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Overview</h2><p>Atrial fibrillation is an irregular, often fast heart rhythm from disorganised activity of the atria (see <a href="batman:2003">Heart anatomy</a>). <a href="batman:2001">Hypertension</a> is a common cause.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Stroke prevention</h2><p>Weigh the risk of stroke against bleeding. Anticoagulants such as <a href="batman:1004">warfarin</a> prevent strokes; <a href="batman:1001-0-3">aspirin</a> alone is not advised for this.</p><a name="page2" id="page2"></a><h2 class="h">Rate control</h2><p>Beta blockers or calcium channel blockers slow the heart rate.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('2003', 'Heart anatomy', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Chambers</h2><p>The heart has two atria and two ventricles. <a href="cat:9002-heart.png">Diagram</a>.</p><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Conduction</h2><p>The sinoatrial node starts each beat; the impulse passes the atrioventricular node to the ventricles. In <a href="batman:2002">atrial fibrillation</a> this order is lost.</p>');
INSERT INTO ct (name, title, type, examid, html) VALUES ('2004', 'Body mass index (BMI)', 1, NULL,
'<a name="page0" id="page0"></a><h2 class="h">Calculator</h2><form onsubmit="return false;"><p>Weight (kg) <input id="kg" type="number" size="5"></p><p>Height (cm) <input id="cm" type="number" size="5"></p><p><button onclick="var m = document.getElementById(''cm'').value / 100; document.getElementById(''bmi'').innerHTML = (document.getElementById(''kg'').value / (m * m)).toFixed(1);">Calculate</button> BMI: <b id="bmi"></b> kg/m&#178;</p></form><p class="sample">Sample content for testing the reader; not for clinical use.</p><a name="page1" id="page1"></a><h2 class="h">Interpretation</h2><p>Below 18.5 underweight; 18.5&#8211;24.9 normal; 25&#8211;29.9 overweight; 30 or more obesity. Weight loss lowers blood pressure in <a href="batman:2001">hypertension</a>.</p>');

INSERT INTO docs (docid, title, content) VALUES
	(2001, 'Hypertension', 'Overview. Hypertension is a blood pressure persistently at or above 130/80 mm Hg. It raises the risk of stroke, heart attack and kidney disease, and often comes with atrial fibrillation . Sample content for testing the reader; not for clinical use. Diagnosis. Confirm with repeated readings, at home or with an ambulatory monitor ( a trial of home telemonitoring ; more literature ). Treatment. Lifestyle. Less salt, regular exercise, less alcohol, and weight loss: check the body mass index . Medicines. Thiazide diuretics, ACE inhibitors, angiotensin receptor blockers or calcium channel blockers. Back to Diagnosis .'),
	(2002, 'Atrial fibrillation', 'Overview. Atrial fibrillation is an irregular, often fast heart rhythm from disorganised activity of the atria (see Heart anatomy ). Hypertension is a common cause. Sample content for testing the reader; not for clinical use. Stroke prevention. Weigh the risk of stroke against bleeding. Anticoagulants such as warfarin prevent strokes; aspirin alone is not advised for this. Rate control. Beta blockers or calcium channel blockers slow the heart rate.'),
	(2003, 'Heart anatomy', 'Chambers. The heart has two atria and two ventricles. Diagram . Sample content for testing the reader; not for clinical use. Conduction. The sinoatrial node starts each beat; the impulse passes the atrioventricular node to the ventricles. In atrial fibrillation this order is lost.'),
	(2004, 'Body mass index (BMI)', 'Calculator. Sample content for testing the reader; not for clinical use. Interpretation. Below 18.5 underweight; 18.5–24.9 normal; 25–29.9 overweight; 30 or more obesity. Weight loss lowers blood pressure in hypertension .');

-- rowid, parent_id, sort_index, text, code, page, order_alpha, image, a, type
INSERT INTO catind (rowid, parent_id, sort_index, text, code, page, order_alpha, image, a, type) VALUES
	(1, -1, 1, 'Topics', 0, 0, 1, 'heart.png', '', 1),
	(2, -1, 2, 'By system', 0, 0, 0, NULL, '', 1),
	(3, -1, 3, 'Calculators', 0, 0, 0, 'calc.png', '', 1),
	(10, 1, 1, 'Atrial fibrillation', 2002, 0, 0, NULL, '', 1),
	(11, 1, 2, 'Body mass index (BMI)', 2004, 0, 0, NULL, '', 1),
	(12, 1, 3, 'Heart anatomy', 2003, 0, 0, NULL, '', 1),
	(13, 1, 4, 'Hypertension', 2001, 0, 0, NULL, '', 1),
	(20, 2, 1, 'Cardiovascular', 0, 0, 1, 'heart.png', '', 1),
	(30, 20, 1, 'Atrial fibrillation', 2002, 0, 0, NULL, '', 1),
	(31, 20, 2, 'Atrial fibrillation: stroke prevention', 2002, 1, 0, NULL, '', 1),
	(32, 20, 3, 'Heart anatomy', 2003, 0, 0, NULL, '', 1),
	(33, 20, 4, 'Hypertension', 2001, 0, 0, NULL, '', 1),
	(40, 3, 1, 'Body mass index (BMI)', 2004, 0, 0, 'calc.png', '', 1);

INSERT INTO sections (parent_id, sort_index, label) VALUES (1, 1, 'A'), (1, 2, 'B'), (1, 3, 'H'), (20, 1, 'A'), (20, 3, 'H');
