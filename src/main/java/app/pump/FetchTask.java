/*
 * Performs an HTTPS GET on a background thread and hands the response body to the owning
 * ApiClient's listener on the UI thread. onPreExecute reports the start, doInBackground fetches
 * the page, and onPostExecute passes the URL and body back.
 */
package app.pump;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class does the http request in a background thread
 */
public class FetchTask extends AsyncTask<String, Void, String> {
    public interface FetchCallback {

    }

    // Requester whose listener receives the start notification and the result
    public FetchCallback owner;

    public String url;

    /**
     * The callbacks cast owner back to ApiClient, so the owner must be an ApiClient.
     */
    public FetchTask(ApiClient requester) {
        this.owner = requester;
    }

    @Override
    public String doInBackground(String... params) {
        // Only the first parameter is used; it is kept in a field so onPostExecute can report it.
        url = params[0];

        // A non-200 status or an IOException leaves this empty, so listeners cannot tell failure
        // from an empty body.
        String result = "";

        try {
            URL myUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are in milliseconds.
            conn.setReadTimeout(1000);
            conn.setConnectTimeout(500);

            // Log connections
            conn.setHostnameVerifier(new LoggingHostnameVerifier(this));

            // check for response 200 (request successful)
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new
                        InputStreamReader(
                        conn.getInputStream()));

                String line;
                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks, so a body of "a\nb" becomes "ab".
                while ((line = in.readLine()) != null)
                {
                    sb.append(line);
                }

                result = sb.toString();
                in.close();
            }
            conn.disconnect();

        } catch (IOException e) {
            System.out.println(e.toString());
        }

        return result;
    }

    @Override
    public void onPostExecute(String result) {
        ((ApiClient)owner).listener.onRequestFinished(url, result);
    }

    @Override
    public void onPreExecute() {
        // Notify the listener that the request starts
        ((ApiClient)owner).listener.onRequestStarted();
    }
}
