-- Stand-in server data (stubs/server) for flashcards and exams. Resource ids 300-399.

-- the flashcard database (flashcards/Flashcards.sql): its FCD resource is the category list's
-- "Flashcards" entry and names the file (extra up to '^'); the grasp feature has sync download it
INSERT INTO resources (id, type, version, extra, blob) VALUES (300, 'FCD', 1, 'Flashcards', X'');
INSERT INTO features (name, version) VALUES ('grasp', '1');

-- the exam category (categories/9004.sql) and its content mask (pt rid=301, len=16)
INSERT INTO categories (catcode, name, version, meta_id) VALUES (9004, 'Practice Exams', 1, 0);
INSERT INTO resources (id, type, version, extra, blob) VALUES (301, 'MSK', 1, '9004', X'3C91D4076BE2A85F10C7394EB6225DF8');
