/*
 * Helpers shared by the screen tests: serve writes rows to a new temporary file and starts the
 * server on it, write rewrites that same file, and start and open launch the main and graph
 * screens with their requests answered.
 */
package hu.jalvenix.gombos.hazmester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.HomeServer;
import standin.Launcher;

/** What the tests share: the stand-in home server on a readings file of their own, and the screens. */
final class Screens {
    /**
     * serve sets this and write reuses it, so write needs serve to have run first in the same
     * test; each serve replaces it with a new file.
     */
    static Path readings;

    /** Starts the stand-in server on these readings rows. */
    static HttpsServer serve(TemporaryFolder folder, String... rows) throws Exception {
        readings = folder.newFile().toPath();
        write(rows);
        return Launcher.startServer(readings);
    }

    static void write(String... rows) throws Exception {
        Files.write(readings, Arrays.asList(rows));
    }

    /** Makes the server answer this path with a body that is not JSON. */
    static void garble(HttpsServer server, String path) {
        server.removeContext(path);
        // answer still sends status 200 with an application/json content type, so only parsing the
        // body can fail.
        server.createContext(path, ex -> HomeServer.answer(ex, "<html>Not found</html>"));
    }

    static MainActivity start() throws Exception {
        return Launcher.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Taps the tile on the main screen and opens the graph screen that it starts. */
    static GraphActivity open(MainActivity main, String tile) throws Exception {
        Launcher.tap(main, tile);
        // The tap only records the started intent; launch then builds that activity and settles
        // its requests.
        return Launcher.launch(shadowOf(main).getNextStartedActivity());
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // This is null when the view is absent, which is how snackbar reports that none is shown.
        return view == null ? null : view.getText().toString();
    }

    static String snackbar(Activity activity) {
        return text(activity, android.support.design.R.id.snackbar_text);
    }
}
