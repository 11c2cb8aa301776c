CREATE TABLE books (_id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, code TEXT NOT NULL, chapters INTEGER NOT NULL, part INTEGER NOT NULL);
CREATE TABLE verses (_id INTEGER PRIMARY KEY, libro INTEGER NOT NULL, capitulo INTEGER NOT NULL, numero INTEGER NOT NULL, texto TEXT NOT NULL, bis INTEGER NOT NULL DEFAULT 0, commentary TEXT, refs TEXT, label TEXT);
CREATE INDEX verses_chapter ON verses (libro, capitulo, numero);
CREATE TABLE favorites (verse INTEGER PRIMARY KEY);
CREATE TABLE marks (verse INTEGER PRIMARY KEY, mark INTEGER NOT NULL);
CREATE TABLE notes (verse INTEGER PRIMARY KEY, notas TEXT NOT NULL, date TEXT NOT NULL);
INSERT INTO books (_id, nombre, code, chapters, part) VALUES
(1,'Genesis','Gen',50,1),(2,'Exodus','Exod',40,1),(3,'Leviticus','Lev',27,1),(4,'Numbers','Num',36,1),
(5,'Deuteronomy','Deut',34,1),(6,'Joshua','Josh',24,1),(7,'Judges','Judg',21,1),(8,'Ruth','Ruth',4,1),
(9,'1 Samuel','1Sam',31,1),(10,'2 Samuel','2Sam',24,1),(11,'1 Kings','1Kgs',22,1),(12,'2 Kings','2Kgs',25,1),
(13,'1 Chronicles','1Chr',29,1),(14,'2 Chronicles','2Chr',36,1),(15,'Ezra','Ezra',10,1),(16,'Nehemiah','Neh',13,1),
(17,'Esther','Esth',10,1),(18,'Job','Job',42,1),(19,'Psalms','Ps',150,1),(20,'Proverbs','Prov',31,1),
(21,'Ecclesiastes','Eccl',12,1),(22,'Song of Solomon','Song',8,1),(23,'Isaiah','Isa',66,1),(24,'Jeremiah','Jer',52,1),
(25,'Lamentations','Lam',5,1),(26,'Ezekiel','Ezek',48,1),(27,'Daniel','Dan',12,1),(28,'Hosea','Hos',14,1),
(29,'Joel','Joel',3,1),(30,'Amos','Amos',9,1),(31,'Obadiah','Obad',1,1),(32,'Jonah','Jonah',4,1),
(33,'Micah','Mic',7,1),(34,'Nahum','Nah',3,1),(35,'Habakkuk','Hab',3,1),(36,'Zephaniah','Zeph',3,1),
(37,'Haggai','Hag',2,1),(38,'Zechariah','Zech',14,1),(39,'Malachi','Mal',4,1),
(40,'Matthew','Matt',28,2),(41,'Mark','Mark',16,2),(42,'Luke','Luke',24,2),(43,'John','John',21,2),
(44,'Acts','Acts',28,2),(45,'Romans','Rom',16,2),(46,'1 Corinthians','1Cor',16,2),(47,'2 Corinthians','2Cor',13,2),
(48,'Galatians','Gal',6,2),(49,'Ephesians','Eph',6,2),(50,'Philippians','Phil',4,2),(51,'Colossians','Col',4,2),
(52,'1 Thessalonians','1Thess',5,2),(53,'2 Thessalonians','2Thess',3,2),(54,'1 Timothy','1Tim',6,2),(55,'2 Timothy','2Tim',4,2),
(56,'Titus','Titus',3,2),(57,'Philemon','Phlm',1,2),(58,'Hebrews','Heb',13,2),(59,'James','Jas',5,2),
(60,'1 Peter','1Pet',5,2),(61,'2 Peter','2Pet',3,2),(62,'1 John','1John',5,2),(63,'2 John','2John',1,2),
(64,'3 John','3John',1,2),(65,'Jude','Jude',1,2),(66,'Revelation','Rev',22,2);
INSERT INTO verses (libro, capitulo, numero, texto)
WITH RECURSIVE c(b, n) AS (SELECT _id, 1 FROM books UNION ALL SELECT b, n + 1 FROM c JOIN books ON _id = b WHERE n < chapters),
v(k) AS (VALUES (1), (2), (3))
SELECT b, n, k, 'Sample verse ' || k || ' of ' || nombre || ' ' || n || '.' FROM c JOIN books ON _id = b, v ORDER BY b, n, k;
UPDATE verses SET commentary = '<b>Sample commentary.</b> A short remark on verse 1 of chapter ' || capitulo || ', written for this project.' WHERE numero = 1;
UPDATE verses SET refs = 'Compare verse 1 of this chapter.|Sample reference list' WHERE numero = 2;
UPDATE verses SET label = 'Opening' WHERE numero = 1 AND capitulo = 1;
UPDATE verses SET bis = 1 WHERE numero = 3 AND capitulo = 1 AND libro IN (1, 40);
