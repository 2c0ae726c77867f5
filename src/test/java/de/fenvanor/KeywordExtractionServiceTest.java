/*
 * Checks ranking, ties and empty input of KeywordExtractionService against the bundled English
 * stop words.
 */
package de.fenvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class KeywordExtractionServiceTest {

    @Test
    void extractKeywordsNewRanksPhrasesCutAtStopWordsAndPunctuation() {
        // Needs the resource stopwords/eng.txt on the test classpath, or the constructor throws.
        KeywordExtractionService service = new KeywordExtractionService("eng", 10);
        // Candidates: [state-of-the-art keyword extraction] [scientific texts] [keyword lists]
        // [graph ranking]. keyword: degree 3 + 2 = 5, frequency 2, so 2.5; every other word scores
        // its phrase's length. Phrases: 3 + 2.5 + 3 = 8.5, 2.5 + 2 = 4.5, then two ties of 4.
        String text = "State-of-the-art keyword extraction for scientific texts; keyword lists, graph ranking.";
        // The two phrases that tie at 4 stay in order of first appearance because the sort is
        // stable.
        assertEquals(List.of("state-of-the-art keyword extraction", "keyword lists", "scientific texts", "graph ranking"),
                List.copyOf(service.extractKeywordsNew(text)));
    }

    @Test
    void extractKeywordsKeepsTheCountBestWordsTiesInOrderOfAppearance() {
        KeywordExtractionService service = new KeywordExtractionService("eng", 2);
        // The words are search, ranking, graph, ranking, graph and data; ranking and graph both
        // count 2, and ranking appears first.
        Map<String, Double> keywords = service.extractKeywords("Search ranking, graph ranking and graph data");
        assertEquals(List.of("ranking", "graph"), List.copyOf(keywords.keySet()));
        assertEquals(2.0 / 6, keywords.get("ranking"), 1e-9);
    }

    @Test
    void textWithoutKeywordsGivesEmptyResults() {
        KeywordExtractionService service = new KeywordExtractionService("eng", 10);
        // Neither text yields a candidate, so both methods return empty results, and
        // extractKeywords never divides by its zero total.
        for (String text : new String[] {"", "The, of and."}) {
            assertTrue(service.extractKeywordsNew(text).isEmpty());
            assertTrue(service.extractKeywords(text).isEmpty());
        }
    }
}
