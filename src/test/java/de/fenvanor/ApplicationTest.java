package de.fenvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    /**
     * Environment variables override the database name and credentials; the defaults apply when
     * they are unset.
     */
    static final String DB = System.getenv().getOrDefault("KEYWORDIMPORTER_DB", "keywordimporter_test");
    static final String USER = System.getenv().getOrDefault("KEYWORDIMPORTER_DB_USER", "keywordimporter");
    static final String PASSWORD = System.getenv().getOrDefault("KEYWORDIMPORTER_DB_PASSWORD", "keywordimporter");

    /**
     * Restores the previous System.out in finally, so a failing run still leaves later output
     * visible; the captured text is returned as lines.
     */
    static List<String> captureOutput(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void mainPrintsUsageWithoutTheRequiredOptions() {
        // Both an empty argument list and one that gives only the database name lack required
        // options.
        for (String[] args : new String[][] {{}, {"-dbn", "db"}}) {
            String output = String.join("\n", captureOutput(() -> Application.main(args)));
            assertTrue(output.startsWith("usage: keywordimporter"), output);
            for (String option : List.of("dbname", "dbuser", "dbpassword", "dbport", "dbhost", "elasticindex", "elasticport", "elastichost")) {
                assertTrue(output.contains("--" + option + " "), option);
            }
            // No "Connect" text in the output shows that main stopped at the usage message.
            assertFalse(output.contains("Connect"), output);
        }
    }

    @Test
    void main2PrintsKeywordsPhrasesAndTimings() {
        List<String> lines = captureOutput(() -> Application.main2(new String[0]));
        // Finds the first timing line; the lines before it are the single keywords as "word,
        // score".
        int first = lines.indexOf(lines.stream().filter(l -> l.startsWith("Took: ")).findFirst().orElseThrow());
        assertTrue(first > 0 && first <= 10 && lines.get(0).matches("\\S+, [0-9.E-]+"), lines.toString());
        // After the first timing line come ten phrases and a second timing line, so the output has
        // exactly first + 12 lines.
        assertEquals(first + 12, lines.size());
        assertTrue(lines.get(first + 11).startsWith("Took: "));
        List<String> phrases = lines.subList(first + 1, first + 11);
        assertTrue(phrases.get(0).contains(" "), phrases.toString());
        assertTrue(phrases.stream().anyMatch(p -> p.contains("auto union")), phrases.toString());
    }

    @Test
    void importStoresRankedPhrasesAndScoresAuthors(@TempDir Path folder) throws Exception {
        // Files are laid out as INDEX/ID.json under the aan index, the path the HTTP server reads
        // when answering a document request.
        Files.createDirectories(folder.resolve("aan"));
        Files.writeString(folder.resolve("aan/D1.json"), "{\"text\": \"Neural machine translation and large speech recognition systems.\"}");
        Files.writeString(folder.resolve("aan/D2.json"), "{\"text\": \"Parsing of low-resource languages\"}");
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, USER, PASSWORD);
             Statement statement = db.createStatement()) {
            String schema = new String(Application.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
            // Strips -- comments before splitting on semicolons, so a comment that contains a
            // semicolon does not break a statement.
            for (String sql : schema.replaceAll("--.*", "").split(";")) {
                if (!sql.isBlank()) statement.execute(sql);
            }
            // Empties the source tables so repeated runs start from the same rows.
            for (String table : List.of("documents_aan", "authors_aan", "publications_aan")) {
                statement.execute("DELETE FROM " + table);
            }
            // D3 gets a title but no JSON file, so it has no text to fetch.
            insert(db, "INSERT INTO documents_aan (file, title) VALUES (?, ?)", "D1", "Neural machine translation with attention",
                    "D2", "Speech recognition for low-resource languages", "D3", "Speech recognition");
            insert(db, "INSERT INTO authors_aan (name) VALUES (?)", "alice", "bob");
            insert(db, "INSERT INTO publications_aan (author, document) VALUES (?, ?)", "alice", "D1", "alice", "D2", "bob", "D2", "bob", "D3");

            String port;
            // Port 0 lets the OS pick a free port; the socket is closed again so the server
            // process can bind to it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            Process stub = startStub(folder, port);
            try {
                Application.main(new String[] {"-dbn", DB, "-dbu", USER, "-dbpw", PASSWORD, "-dbh", "127.0.0.1", "-dbp", "3306",
                        "-ei", "aan", "-ep", port, "-eh", "127.0.0.1"});
            } finally {
                // The server process is killed even when main throws, so no process is left
                // holding the port.
                stub.destroy();
            }

            assertEquals(List.of("D1 1 neural machine translation", "D1 2 attention", "D2 1 speech recognition",
                    "D2 2 low-resource languages", "D3 1 speech recognition"), rows(db, "SELECT file, rank, word FROM keywords_title ORDER BY id"));
            // D3 has no text file: it keeps its title rows only.
            assertEquals(List.of("D1 1 large speech recognition systems", "D1 2 neural machine translation",
                    "D2 1 low-resource languages", "D2 2 parsing"), rows(db, "SELECT file, rank, word FROM keywords_text ORDER BY id"));
            // Five title rows plus four text rows.
            assertEquals(List.of("9"), rows(db, "SELECT COUNT(*) FROM keywords_all"));
            // alice: D1 title rank 1 and D1 text rank 2 give 10 + 9; bob and alice share D2, where
            // low-resource languages is title rank 2 and text rank 1; one-word phrases are left out.
            assertEquals(List.of("alice large speech recognition systems 10", "alice low-resource languages 19",
                    "alice neural machine translation 19", "alice speech recognition 10",
                    "bob low-resource languages 19", "bob speech recognition 20"),
                    rows(db, "SELECT name, word, rank FROM keywords_best ORDER BY name, word"));
        }
    }

    private static Process startStub(Path folder, String port) throws Exception {
        // Runs the source file directly with the same JDK's java launcher, relative to the working
        // directory, which must be the project root.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ElasticsearchStub.java", port, folder.toString()).redirectErrorStream(true).start();
        // Blocks until the first line arrives, which the server prints only after it has started,
        // so main does not send requests too early; with stderr merged, a startup error also ends
        // the wait.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(line, "the stand-in did not start");
        return stub;
    }

    private static void insert(Connection db, String sql, String... values) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            // Values are flat, grouped by the number of ? placeholders: eight values for two
            // columns give four rows, each batched when its last column is set.
            long columns = sql.chars().filter(c -> c == '?').count();
            for (int i = 0; i < values.length; i++) {
                statement.setString((int) (i % columns) + 1, values[i]);
                if (i % columns == columns - 1) statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static List<String> rows(Connection db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                // Every column is read with getString and joined with spaces, so numbers such as
                // rank compare as text.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) columns.add(rs.getString(i));
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }
}
