/*
 * Robolectric tests of the graph screen. Each test serves readings rows from a temporary file,
 * starts the main screen and taps a tile, then checks the graph screen's title and the bar tops
 * its graph view computed, or the snackbar after a bad answer. Expected tops come from top(), so
 * every assertion uses the same 0-to-yMax scale. Readings at 10:00, 10:05 and 10:10 are expected
 * on bars 120, 121 and 122, which is twelve five-minute bars an hour. Each test's server is
 * stopped afterwards so that the next test can bind the port again.
 */
package hu.jalvenix.gombos.hazmester;

import static hu.jalvenix.gombos.hazmester.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by each test through serve, and null when a test starts no server, which is why
     * stopServer checks it.
     */
    HttpsServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** The y coordinate of a bar's top on a chart scaled from 0 to yMax. */
    static float top(float value, float yMax) {
        // The chart is 300 units tall with its baseline at y 320. For value 200 and yMax 1000, the
        // top is 320 - 300 * 200 / 1000 = 260.
        return 320 - 300 * value / yMax;
    }

    @Test
    public void powerGraphScalesByTheDaysMaximum() throws Exception {
        server = serve(folder);
        // Each pair holds the newest day's maximum and the yMax the test expects for it: 800 gives
        // 1000, 1500 gives 2000 and 2500 gives 3000.
        int[][] maxAndScale = {{800, 1000}, {1500, 2000}, {2500, 3000}};
        for (int[] c : maxAndScale) {
            // The 2900 reading is a day older, and the server graphs only the newest day's rows,
            // so it must not raise the scale. write rewrites the file that the server reads on
            // every request.
            write("2026-12-14 10:00,pac,2900", "2026-12-15 10:00,pac,200", "2026-12-15 10:05,pac," + c[0]);
            // A fresh main screen each round makes the graph get requested again on the rewritten
            // readings.
            GraphActivity graph = open(start(), "pvPower");
            assertEquals(graph.getString(R.string.graphPowerTitle), graph.getTitle());
            assertEquals(c[1], graph.graphView.yMax);
            assertEquals(top(200, c[1]), graph.graphView.barValues[120], 0.01);
            assertEquals(top(c[0], c[1]), graph.graphView.barValues[121], 0.01);
        }
    }

    @Test
    public void monthGraphSumsTheDaysOfEachMonth() throws Exception {
        // The server takes the newest year from the last row, so the 2025 row falls outside it.
        // The yearly row is not a daily one, so it is dropped too. January is 5000 + 7000 Wh,
        // expected as 12.
        server = serve(folder, "2025-01-01 23:55,daily,9000", "2026-01-01 23:55,daily,5000",
                "2026-01-31 23:55,daily,7000", "2026-02-01 23:55,daily,3000",
                "2026-03-01 23:55,daily,4000", "2026-03-01 23:55,yearly,19000");
        GraphActivity graph = open(start(), "energyYear");
        assertEquals(graph.getString(R.string.graphEnergyMonthTitle), graph.getTitle());
        assertEquals(top(12, 600), graph.graphView.barValues[0], 0.01);
        assertEquals(top(3, 600), graph.graphView.barValues[1], 0.01);
        assertEquals(top(4, 600), graph.graphView.barValues[2], 0.01);
        // April has no row, so its bar stays at the baseline: top(0, 600) = 320.
        assertEquals(top(0, 600), graph.graphView.barValues[3], 0.01);
    }

    @Test
    public void dayOfYearGraphDrawsDaysPast288() throws Exception {
        server = serve(folder, "2026-11-30 23:55,daily,20000", "2026-12-01 10:00,total,1");
        GraphActivity graph = open(start(), "energyTotal");
        assertEquals(graph.getString(R.string.graphEnergyYearTitle), graph.getTitle());
        // 2026-11-30 is day 334 (304 days through October plus 30), and 20000 Wh is expected as
        // 20, so top(20, 25) = 320 - 240 = 80.
        assertEquals(top(20, 25), graph.graphView.barValues[334], 0.01);

        // Two pixels a unit: day 334's line stands at x = 2 * (20 + 334), from y = 160 to 640.
        Bitmap bitmap = Bitmap.createBitmap(770, 680, Bitmap.Config.ARGB_8888);
        graph.graphView.draw(new Canvas(bitmap));
        int color = ContextCompat.getColor(graph, R.color.colorGraph);
        // The end 160 is 2 * top(20, 25). y 400 lies between the line's ends and y 100 lies above
        // its top, so only the first pixel takes the graph color.
        assertEquals(color, bitmap.getPixel(708, 400));
        assertTrue(bitmap.getPixel(708, 100) != color);
    }

    @Test
    public void temperatureGraphSpansTheWholeDegreesAroundItsReadings() throws Exception {
        // The outside row's newest value starts with "28.", so the server graphs the rows keyed by
        // that sensor id. Their range, 18.4 to 23.2, is expected to widen to the whole degrees 18
        // and 24.
        server = serve(folder, "2026-12-15 10:00,outside,28.0001", "2026-12-15 10:00,28.0001,18.4",
                "2026-12-15 10:05,28.0001,23.2", "2026-12-15 10:10,28.0001,21.7");
        GraphActivity graph = open(start(), "tempOutside");
        assertEquals(graph.getString(R.string.temperature_outside), graph.getTitle());
        assertEquals(18, graph.graphView.yMin);
        assertEquals(24, graph.graphView.yMax);
        // The 10:10 reading 21.7 is 3.7 above yMin on a 6-degree span, so the top is 320 - 185 =
        // 135.
        assertEquals(320 - 300 * 3.7f / 6, graph.graphView.barValues[122], 0.01);
    }

    @Test
    public void graphThatIsNotJsonShowsFormatErrorAndBackCloses() throws Exception {
        server = serve(folder, "2026-12-15 10:00,pac,100");
        // Only the graph path is garbled and json.php still answers, so the format error can only
        // come from the graph answer.
        garble(server, "/json_graph.php");
        GraphActivity graph = open(start(), "pvDcU");
        assertEquals(graph.getString(R.string.format_error), snackbar(graph));

        // The toolbar's home item must still close the screen after the error.
        shadowOf(graph).clickMenuItem(android.R.id.home);
        assertTrue(graph.isFinishing());
    }
}
