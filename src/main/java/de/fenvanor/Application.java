/*
 * Command-line batch job that reads document ids and titles from a MySQL table and fetches each
 * document's full text from an Elasticsearch index over HTTP. It extracts keywords from both with
 * KeywordExtractionService and stores up to ten ranked keywords per document and source. It then
 * merges title and text keywords into one table and builds a per-author table of multiword
 * keywords scored by summed rank. main parses options into the static settings, opens the shared
 * static connection, and runs the steps in a fixed order: keyword tables are recreated before
 * extraction, and keywords_all must exist before keywords_best is filled.
 */
package de.fenvanor;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Everything is static: the connection and settings are process-wide, and each step switches
 * auto-commit off for its work and back on when it succeeds.
 */
public class Application {

    /**
     * Defaults matching the option help texts; main overwrites every one of these before any
     * connection is made.
     */
    private static String dbname = "xpertfinder";
    private static String dbuser = "root";
    private static String dbpw = "root";
    private static int dbport = 3306;
    private static String dbhost = "localhost";

    private static String elastichostname = "localhost";
    private static int elasticport = 9200;
    private static String elasticindex = "aan";

    /**
     * Shared by all steps; stays null until makeJDBCConnection succeeds.
     */
    static Connection db = null;
    /**
     * Holds the document query from extractKeywords so main can close it after the last step.
     */
    static PreparedStatement preparedStatement = null;

    /**
     * Manual timing harness, not called from main: runs both extraction methods on a fixed sample
     * text and prints each result with the elapsed nanoseconds.
     */
    public static void main2(String[] argv) {
        KeywordExtractionService keywordExtractor = new KeywordExtractionService("eng", 10);

        String text = "The origins of the company are complex, going back to the early 20th century and the initial enterprises (Horch and the Audiwerke) founded by engineer August Horch; and two other manufacturers (DKW and Wanderer), leading to the foundation of Auto Union in 1932. The modern era of Audi essentially began in the 1960s when Auto Union was acquired by Volkswagen from Daimler-Benz.[10] After relaunching the Audi brand with the 1965 introduction of the Audi F103 series, Volkswagen merged Auto Union with NSU Motorenwerke in 1969, thus creating the present day form of the company.";

        // The measured time includes printing the keywords, not just extraction.
        long time = System.nanoTime();
        for (Map.Entry<String, Double> entry : keywordExtractor.extractKeywords(text).entrySet()) {
            System.out.println(entry.getKey() + ", " + entry.getValue());
        }
        System.out.println("Took: " + (System.nanoTime()- time));
        time = System.nanoTime();

        int count = 0;
        for (String s : keywordExtractor.extractKeywordsNew(text)) {
            // extractKeywordsNew returns a set, so only its first ten entries in iteration order
            // are printed.
            if (count >= 10) break;
            System.out.println(s);
            count++;
        }
        System.out.println("Took: " + (System.nanoTime()- time));
    }

    /**
     * Entry point: short names such as dbn and ei are the keys used with getOptionValue below, and
     * dbname and elasticindex are required.
     */
    public static void main(String[] argv) {
        Options options = new Options();
        options.addRequiredOption("dbn", "dbname", true, "REQUIRED: database name");
        options.addOption("dbu", "dbuser", true, "database user (defaults to root)");
        options.addOption("dbpw", "dbpassword", true, "database password (defaults to root)");
        options.addOption("dbp", "dbport", true, "database port (defaults to 3306)");
        options.addOption("dbh", "dbhost", true, "database host (defaults to localhost)");
        options.addRequiredOption("ei", "elasticindex", true, "REQUIRED: elasticsearch index");
        options.addOption("ep", "elasticport", true, "elasticsearch port (defaults to 9200)");
        options.addOption("eh", "elastichost", true, "elasticsearch host (defaults to localhost)");

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;

        try {
            // DefaultParser throws a ParseException subclass when a required option is missing or
            // an option is unknown, which leaves cmd null and shows the help.
            cmd = parser.parse(options, argv);
        } catch (ParseException ignored) { }

        if (cmd == null || !cmd.hasOption("dbn")|| !cmd.hasOption("ei")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("keywordimporter", options);
            return;
        }

        dbname = cmd.getOptionValue("dbn");
        // getOptionValue gives null for an absent option, so each fallback mirrors the field
        // default; a non-numeric port makes Integer.parseInt throw and ends the program.
        dbuser = cmd.getOptionValue("dbu") == null ? "root" : cmd.getOptionValue("dbu");
        dbpw = cmd.getOptionValue("dbpw") == null ? "root" : cmd.getOptionValue("dbpw");
        dbport = cmd.getOptionValue("dbp") == null ? 3306 : Integer.parseInt(cmd.getOptionValue("dbp"));
        dbhost = cmd.getOptionValue("dbh") == null ? "localhost" : cmd.getOptionValue("dbh");

        elasticindex = cmd.getOptionValue("ei");
        elasticport = cmd.getOptionValue("ep") == null ? 9200 : Integer.parseInt(cmd.getOptionValue("ep"));
        elastichostname = cmd.getOptionValue("eh") == null ? "localhost" : cmd.getOptionValue("eh");

        // The order matters: extraction writes into keywords_title and keywords_text, which
        // keywords_all copies, and keywords_best is filled from keywords_all.
        makeJDBCConnection();
        createKeywordDatabases();
        extractKeywords();
        createAllKeywordsDatabase();
        createBestKeywordsDatabase();
        fillBestKeywordsDatabase();
        try {
            preparedStatement.close();
            db.close();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * Walks every row of documents_aan and commits once per document, so documents already
     * processed stay stored if a later one fails.
     */
    private static void extractKeywords() {
        System.out.println("Start Keyword Extraction.");
        KeywordExtractionService keywordExtractor = new KeywordExtractionService("eng", 10);
        RestService restService = new RestService();
        Gson gson = new Gson();

        try {
            db.setAutoCommit(false);

            // Each row supplies the file id, used both as the Elasticsearch document id and as the
            // key in the keyword tables.
            String getQueryStatement = "SELECT d.file, d.title" +
                    " FROM documents_aan as d";

            preparedStatement = db.prepareStatement(getQueryStatement);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next()) {
                String id = rs.getString("file");
                String title = rs.getString("title");

                System.out.format("Extracting Title Keywords for %s, %s\n", id, title);
                Set<String> titleKeywords = keywordExtractor.extractKeywordsNew(title);
                // insertKeywords handles its own SQL errors, so a failed insert here does not stop
                // the loop.
                insertKeywords(titleKeywords, id, true);

                String text = getText(id, restService, gson);
                // No text found: commit the title keywords alone and move on to the next document.
                if (text == null) {
                    db.commit();
                    continue;
                }
                System.out.format("Extracting Text Keywords for %s, %s\n", id, title);
                Set<String> textKeywords = keywordExtractor.extractKeywordsNew(text);
                insertKeywords(textKeywords, id, false);

                db.commit();
            }

            db.setAutoCommit(true);

        } catch (SQLException se) {
            // Only failures of the query, commits or auto-commit changes reach here; they abort
            // the whole run.
            throw new IllegalStateException(se);
        }

        System.out.println("Finished Keyword Extraction.");
    }

    private static String getText(String id, RestService restService, Gson gson) {
        String json = restService.sendGetRequest("http://" + elastichostname + ":" + elasticport + "/" + elasticindex + "/_doc/" + id);
        Map<String,Object> result = gson.fromJson(json, Map.class);
        if (result == null) return null;
        if (!result.containsKey("_source")) return null;
        Map<String,Object> source = (Map<String,Object>) result.get("_source");
        if (source == null) return null;

        if (!source.containsKey("text")) return null;

        // The containsKey check above means the default is not used; a JSON null text still yields
        // null, and a non-string value makes the cast throw ClassCastException.
        return  (String) source.getOrDefault("text", "");
    }

    /**
     * Ranks are assigned 1, 2, 3 in the set's iteration order and capped at ten rows; for a set of
     * 12 keywords, rows ranked 1 to 10 are written and the last two dropped.
     */
    private static void insertKeywords(Set<String> keywords, String file, boolean isTitle) {
        String insertQueryStatement;
        if (isTitle) {
            insertQueryStatement = "INSERT  INTO  keywords_title (file, rank, word)  VALUES  (?,?,?)";
        } else {
            insertQueryStatement = "INSERT  INTO  keywords_text (file, rank, word)  VALUES  (?,?,?)";
        }


        try (PreparedStatement statement = db.prepareStatement(insertQueryStatement);){
            int i = 1;
            for (String s : keywords) {
                // Keeps ranks within 1 to 10, which the score 11 - rank in
                // fillBestKeywordsDatabase relies on to stay positive.
                if (i > 10) break;
                statement.setString(1, file);
                statement.setInt(2, i);
                statement.setString(3, s);
                statement.addBatch();
                i++;
            }
            // All rows go to the server in one batch; an empty set sends an empty batch.
            statement.executeBatch();
        } catch (SQLException se) {
            // Errors are printed and swallowed, so the caller still commits whatever else
            // succeeded.
            se.printStackTrace();
        }

    }

    private static void makeJDBCConnection() {

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            db = DriverManager.getConnection("jdbc:mysql://" + dbhost + ":" + dbport + "/" + dbname, dbuser, dbpw);
            if (db != null) {
                log("Connected to MySQL database!");
            } else {
                log("Failed to make connection!");
            }
        } catch (SQLException se) {
            log("MySQL Connection Failed!");
            // A connection failure is rethrown unchecked and ends the program before any table is
            // touched.
            throw new IllegalStateException(se);
        }
    }

    /**
     * Drops and recreates both keyword tables, so every run starts with empty tables; SQL errors
     * are printed and the later steps still run.
     */
    private static void createKeywordDatabases() {

        System.out.println("Creating keywords_title & keywords_text tables!");

        Statement statement = null;
        try {
            db.setAutoCommit(false);
            statement = db.createStatement();
            String sql = "DROP TABLE IF EXISTS keywords_title";
            statement.executeUpdate(sql);

            sql = "CREATE TABLE keywords_title ( " +
                    "id BIGINT(20) NOT NULL, " +
                    "file VARCHAR(255) COLLATE utf8mb4_unicode_ci NOT NULL, " +
                    "rank INT(11) NOT NULL, " +
                    "word VARCHAR(255) COLLATE utf8mb4_unicode_ci NOT NULL" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
            statement.executeUpdate(sql);

            // The key is added before AUTO_INCREMENT because MySQL only allows an auto-increment
            // column that is indexed; inserts then omit id and get generated values.
            sql = "ALTER TABLE keywords_title ADD PRIMARY KEY (id)";
            statement.executeUpdate(sql);

            sql = "ALTER TABLE keywords_title MODIFY id BIGINT(20) NOT NULL AUTO_INCREMENT";
            statement.executeUpdate(sql);

            sql = "DROP TABLE IF EXISTS keywords_text";
            statement.executeUpdate(sql);

            sql = "CREATE TABLE keywords_text ( " +
                    "id bigint(20) NOT NULL, " +
                    "file varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL, " +
                    "rank int(11) NOT NULL, " +
                    "word varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
            statement.executeUpdate(sql);

            sql = "ALTER TABLE keywords_text ADD PRIMARY KEY (id)";
            statement.executeUpdate(sql);

            sql = "ALTER TABLE keywords_text MODIFY id bigint(20) NOT NULL AUTO_INCREMENT";
            statement.executeUpdate(sql);

            db.commit();
            db.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println("Finished creating keywords_title & keywords_text tables!");
    }

    /**
     * Copies title and text keywords into one table without the id column; selecting id inside the
     * UNION means rows are merged only when id, word, file and rank all match.
     */
    private static void createAllKeywordsDatabase() {
        System.out.println("Creating keywords_all table!");

        Statement statement = null;
        try {
            db.setAutoCommit(false);
            statement = db.createStatement();
            String sql = "DROP TABLE IF EXISTS keywords_all";
            statement.executeUpdate(sql);

            sql = "CREATE TABLE keywords_all AS (" +
                    "  SELECT mytable.word, mytable.rank, mytable.file " +
                    "FROM (" +
                    "    SELECT id, word, file, rank FROM keywords_title " +
                    "    UNION " +
                    "    SELECT id, word, file, rank FROM keywords_text " +
                    "  ) AS mytable"+
                    ")";

            statement.executeUpdate(sql);

            db.commit();
            db.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Finished creating keywords_all table!");
    }

    /**
     * Creates the empty per-author table; rank is a wide decimal so it can hold the SUM computed
     * while filling it.
     */
    private static void createBestKeywordsDatabase() {
        System.out.println("Creating keywords_best table!");

        Statement statement = null;

        try {
            db.setAutoCommit(false);
            statement = db.createStatement();

            String sql = "DROP TABLE IF EXISTS keywords_best";
            statement.executeUpdate(sql);

            sql = "CREATE TABLE keywords_best (" +
                    "  name varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                    "  word varchar(255) CHARACTER SET utf8 COLLATE utf8_unicode_ci NOT NULL," +
                    "  rank decimal(33,0) DEFAULT NULL" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;";

            statement.executeUpdate(sql);

            db.commit();
            db.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Finished creating keywords_best table!");
    }

    /**
     * Runs one INSERT ... SELECT per author from authors_aan, with all authors committed together
     * at the end.
     */
    private static void fillBestKeywordsDatabase() {
        System.out.println("Start filling the keywords_best table!");

        String getAuthorsQueryStatement = "SELECT a.name FROM authors_aan as a";

        // Keeps only words containing a space or hyphen and scores each by SUM(11 - rank): a word
        // ranked 1 in one paper and 3 in another gets 10 + 8 = 18. Grouping by word alone works
        // because the WHERE fixes the name.
        String insertQueryStatement = "INSERT INTO keywords_best (`name`, word, rank)SELECT mytable.name, mytable.word, mytable.rank  FROM (         SELECT a.name, k.word, SUM(11 - k.rank) as rank         FROM authors_aan a           JOIN publications_aan pa ON a.name = pa.author           JOIN keywords_all k ON k.file = pa.document         WHERE a.name = ? AND               (k.word like '% %' OR k.word like '%-%')         GROUP BY k.word         ORDER BY rank DESC       ) as mytable";

        try (Statement getAuthorsStatement = db.prepareStatement(getAuthorsQueryStatement);
             ResultSet rs = getAuthorsStatement.executeQuery(getAuthorsQueryStatement);
             PreparedStatement insertKeywordstatement = db.prepareCall(insertQueryStatement);) {
            db.setAutoCommit(false);
            // Counts authors so the batch is flushed every 1000; with 2500 authors, batches run at
            // 1000 and 2000, and the final call below sends the last 500.
            int i = 0;
            while (rs.next()) {
                String author = rs.getString("name");
                System.out.println("Adding Keywords for author " + author);
                insertKeywordstatement.setString(1, author);
                insertKeywordstatement.addBatch();
                i++;
                if (i % 1000 == 0) {
                    insertKeywordstatement.executeBatch();
                }
            }
            insertKeywordstatement.executeBatch();
            db.commit();
            db.setAutoCommit(true);
        } catch (SQLException se) {
            se.printStackTrace();
        }

        System.out.println("Finished filling the keywords_best table!");
    }

    /**
     * Prints to standard output, like the step messages.
     */
    private static void log(String string) {
        System.out.println(string);
    }

}
