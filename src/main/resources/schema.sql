-- The input tables that the import reads. Load once before the first run: mariadb DB < schema.sql
CREATE TABLE IF NOT EXISTS documents_aan (
  file VARCHAR(255) NOT NULL PRIMARY KEY,
  title TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS authors_aan (
  name VARCHAR(255) NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS publications_aan (
  author VARCHAR(255) NOT NULL,
  document VARCHAR(255) NOT NULL,
  PRIMARY KEY (author, document)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
