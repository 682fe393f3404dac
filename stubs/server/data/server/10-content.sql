-- Content data of the stand-in server (stubs/server): the two sample content categories, built from
-- categories/9001.sql and 9002.sql, and the res.db rows the app reads for them. Resource ids 100-199.
--   categories: catcode, name (the name shown and the key of the device's cats.db), version.
--   MSK: the content mask of a category; its pt has rid = the id, len = 16. extra = the catcode.
--   SRT: the order of the category list, names joined with '^' (names not listed follow, by name).
-- No HID row (it would hide the category with that name) and no ICL row (a web page category):
-- both categories are shown.

INSERT INTO categories (catcode, name, version, meta_id) VALUES
	(9001, 'Drug Handbook', 1, 0),
	(9002, 'Clinical Guide', 1, 0);

INSERT INTO resources (id, type, version, extra, blob) VALUES
	(100, 'MSK', 1, '9001', X'DB11241E0D5D747FE95207653BBB2AFE'),
	(101, 'MSK', 1, '9002', X'5DC7E05B8D2BF44990EFFFCB19838199'),
	(110, 'SRT', 1, 'Drug Handbook^Clinical Guide', NULL);
