package app.pump;

import hu.jalvenix.gombos.hazmester.MainActivity;
import hu.jalvenix.gombos.hazmester.R;

import java.io.Serializable;

/**
 * This class is to make API calls easier, and hide URL details to the callers.
 */
public class ApiClient implements FetchTask.FetchCallback, Serializable {
    public interface RequestListener {
        void onRequestStarted();
        void onRequestFinished(String url, String result);
    }

    /**
     * Read at construction, so MainActivity.appContext must be set before any ApiClient is
     * created.
     */
    public final String baseUrl = MainActivity.appContext.getString(R.string.internet_hostbase);

    public RequestListener listener;

    public ApiClient(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Do not include the base URL on call, it is prepended to the given path */
    public void request(String url) {
        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        new FetchTask(this).execute(baseUrl + url);
    }
}
