/*
 * Fetches a URL with a plain GET and returns its body as text, so callers must treat null as
 * failure.
 */
package de.fenvanor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RestService {

    /**
     * Returns the body of a GET request as UTF-8 text, or null after printing why when the request
     * fails or answers with a status that is not 2xx.
     */
    public String sendGetRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                System.out.println("GET " + url + " answered " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // Reads the whole body into memory and always decodes it as UTF-8, whatever
                // charset the response declares.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.out.println("GET " + url + " failed: " + e);
            return null;
        }
    }
}
