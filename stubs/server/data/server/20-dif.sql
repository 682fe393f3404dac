-- Stand-in server data (stubs/server) for search and the drug-interaction checker. Resource ids 200-299.

-- the drug-interactions category (categories/9003.sql)
INSERT INTO categories (catcode, name, version, meta_id) VALUES (9003, 'Drug Interactions', 1, 0);

-- its content mask (pt rid=200, len=16)
INSERT INTO resources (id, type, version, extra, blob) VALUES (200, 'MSK', 1, '9003', X'5AC3E1079F2B6D48B40E73A91CD25F86');

-- calculators (CalcRes): extra = id^catcodes (comma-separated) of the records that get the
-- calculator button^catcode of the calculators^its index tab (0-based): 9002's "Calculators" tab
INSERT INTO resources (id, type, version, extra, blob) VALUES (201, 'CLC', 1, '1^9001,9002^9002^2', NULL);
