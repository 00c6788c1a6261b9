/*
 * Fetches a URL with a GET request and parses the whole body as one JSON object, with connecting
 * and reading each limited to 5000 ms. The body is read as UTF-8, the connection is disconnected
 * even when reading throws, and a body that is not a JSON object raises JSONException.
 */
package com.dallalor.android.source;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and parses its body as one JSON object.
 */
public class JSONParser {

    public JSONObject parseJSON(String url) throws IOException, JSONException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so a newline is put back after each line.
                body.append(line).append('\n');
            }
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject(body.toString());
    }
}
