-- Stand-in server data (stubs/server): what the launcher and home screen read from res.db.
-- Resource ids 800-899.

-- notes are on (UBActivity.hasNotesResource: the Notes category, the notes buttons and tabs)
INSERT INTO resources (id, type, version, extra, blob) VALUES (800, 'NTS', 1, 'Notes', X'');
-- blue (shared) notes are on (UBActivity.hasBlueNotesResource: the blue note colour)
INSERT INTO resources (id, type, version, extra, blob) VALUES (801, 'MBN', 1, 'My Blue Notes', X'');
