/*
 * Extracts keywords from text using a stop-word list that is loaded once when the service is
 * built. Both public methods start from candidates, which splits the text into lowercase runs of
 * non-stop words, cut at stop words and punctuation. The runs are then scored, and best ranks
 * them. extractKeywords scores single words by their share of all kept word occurrences and keeps
 * only count of them. extractKeywordsNew scores whole phrases by degree over frequency and returns
 * all of them in ranked order.
 */
package de.fenvanor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class KeywordExtractionService {

    /**
     * A word: a run of letters and digits, with hyphens or apostrophes inside it. Any other
     * character that is not white space is punctuation and ends a phrase.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+(?:['’-][\\p{L}\\p{N}]+)*|[^\\s\\p{L}\\p{N}]");

    /**
     * Lookups use the lowercased token, so an entry with capital letters in the file can never
     * match; duplicate lines collapse here.
     */
    private final Set<String> stopWords = new HashSet<>();
    /**
     * Limits only extractKeywords; extractKeywordsNew always returns every distinct phrase.
     */
    private final int count;

    /**
     * Reads the stop words of the language from the resource stopwords/LANGUAGE.txt. The count is
     * how many keywords extractKeywords returns.
     */
    public KeywordExtractionService(String language, int count) {
        this.count = count;
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        InputStream in = KeywordExtractionService.class.getResourceAsStream("/stopwords/" + language + ".txt");
        if (in == null) throw new IllegalArgumentException("No stop words for language " + language);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are trimmed and blank lines are skipped, so a trailing newline or indentation
            // adds no empty stop word.
            reader.lines().map(String::trim).filter(s -> !s.isEmpty()).forEach(stopWords::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Single keywords: each word that is not a stop word, scored by its count divided by the number
     * of such words in the text. The best come first, ties in order of first appearance.
     */
    public Map<String, Double> extractKeywords(String text) {
        Map<String, Double> counts = new LinkedHashMap<>();
        // Counts every occurrence, not distinct words, so the scores of all words sum to 1 before
        // best cuts them.
        int total = 0;
        for (List<String> phrase : candidates(text)) {
            for (String word : phrase) {
                counts.merge(word, 1.0, Double::sum);
                total++;
            }
        }
        Map<String, Double> keywords = new LinkedHashMap<>();
        // Sorting on raw counts gives the same order as sorting on the shares, because every count
        // is divided by the same total. On text with no candidates, counts is empty, so the
        // division by a zero total is never reached.
        for (Map.Entry<String, Double> entry : best(counts, count)) {
            // For "Search ranking, graph ranking and graph data", "and" is a stop word, so six
            // words remain; ranking scores 2 / 6.
            keywords.put(entry.getKey(), entry.getValue() / total);
        }
        return keywords;
    }

    /**
     * Keyphrases by RAKE: every distinct run of words between stop words and punctuation, scored by
     * the sum of its words' degree / frequency. The best come first, ties in order of first
     * appearance.
     */
    public Set<String> extractKeywordsNew(String text) {
        List<List<String>> candidates = candidates(text);
        Map<String, Integer> frequency = new HashMap<>();
        Map<String, Integer> degree = new HashMap<>();
        for (List<String> phrase : candidates) {
            for (String word : phrase) {
                frequency.merge(word, 1, Integer::sum);
                // Adds the phrase length once per occurrence, so a word's degree includes itself,
                // and degree / frequency is the mean length of the phrases that hold it.
                degree.merge(word, phrase.size(), Integer::sum);
            }
        }
        Map<String, Double> scores = new LinkedHashMap<>();
        for (List<String> phrase : candidates) {
            double score = 0;
            for (String word : phrase) {
                score += (double) degree.get(word) / frequency.get(word);
            }
            // A repeated phrase is put again with the same score; LinkedHashMap keeps its first
            // position, which best uses to order ties.
            scores.put(String.join(" ", phrase), score);
        }
        // The limit equals the map size, so nothing is cut and only the order changes.
        return best(scores, scores.size()).stream().map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private List<List<String>> candidates(String text) {
        List<List<String>> candidates = new ArrayList<>();
        List<String> phrase = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            // Lowercased before the stop-word check, so "The" matches the entry "the".
            String token = matcher.group().toLowerCase();
            // TOKEN words always begin with a letter or digit, so the first character tells a word
            // from a single punctuation token.
            if (Character.isLetterOrDigit(token.charAt(0)) && !stopWords.contains(token)) {
                phrase.add(token);
            } else if (!phrase.isEmpty()) {
                candidates.add(phrase);
                phrase = new ArrayList<>();
            }
        }
        // Flushes the last phrase when the text ends without punctuation.
        if (!phrase.isEmpty()) candidates.add(phrase);
        return candidates;
    }

    /** The limit highest entries, best first; the stable sort keeps ties in insertion order. */
    private static List<Map.Entry<String, Double>> best(Map<String, Double> scores, int limit) {
        return scores.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }
}
