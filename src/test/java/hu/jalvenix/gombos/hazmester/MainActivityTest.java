/*
 * Robolectric tests of the main screen. Each test serves chosen readings rows, starts MainActivity
 * and checks the tile texts, the wait circle and the snackbar text. The cases are a full load, a
 * reload from the fab or the refresh menu, the version menu, and four failures: no server, a
 * non-200 answer, a body that is not JSON, and denied phone-state access. Each test's server is
 * stopped afterwards so that the next test can bind the port named in internet_hostbase.
 */
package hu.jalvenix.gombos.hazmester;

import static hu.jalvenix.gombos.hazmester.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every value view the main screen must lay out; the first test checks only that each one
     * exists.
     */
    static final int[] VALUES = {R.id.energyDay, R.id.energyYear, R.id.energyTotal, R.id.pvPower,
            R.id.pvDcU, R.id.pvDcI, R.id.tempOutside, R.id.tempHouse, R.id.tempAttic, R.id.heatMode,
            R.id.heatState, R.id.tempDhwTop, R.id.tempDhwBottom, R.id.dhwMode, R.id.dhwState,
            R.id.tempOutside2, R.id.tempPipe, R.id.tempToHouse, R.id.ventMode, R.id.ventState};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;

    @Before
    public void allowPhoneState() {
        // Without this grant the screen shows access_failed, as the last test checks, in place of
        // the snackbar the other tests expect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void noAnswerOrNon200ShowsNoConnectionOnTheFourPages() throws Exception {
        MainActivity main = start();
        for (int id : VALUES)
            assertNotNull(main.findViewById(id));
        // No server is running yet, so the connection itself fails.
        assertEquals(main.getString(R.string.no_connection), snackbar(main));
        // The wait circle must be hidden again after the failed load.
        assertEquals(View.GONE, main.findViewById(R.id.wait_cicrcle).getVisibility());

        server = serve(folder, "2026-12-15 10:00,pac,100");
        // With the json.php context removed, the HTTP server answers that path with 404, which
        // must also count as no connection.
        server.removeContext("/json.php");
        main = start();
        assertEquals(main.getString(R.string.no_connection), snackbar(main));
    }

    @Test
    public void firstLoadShowsValuesByTheRenderRulesAndNoSnackbar() throws Exception {
        // The server keeps each key's newest row. padlas's last row is empty, so the attic tile
        // must show "----" even though 4.2 came earlier. total has no row at all.
        server = serve(folder,
                "2026-12-15 10:00,daily,12345", "2026-12-15 10:00,yearly,1234567",
                "2026-12-15 10:00,pac,1234", "2026-12-15 10:00,idc,3.25",
                "2026-12-15 10:00,outside,28.0001", "2026-12-15 10:00,28.0001,-2.46",
                "2026-12-15 10:00,haz_atlag,21.5", "2026-12-15 10:00,padlas,",
                "2026-12-15 10:00,heating_mode,2", "2026-12-15 10:00,heat,7",
                "2026-12-15 10:00,dhwc_mode,3", "2026-12-15 10:00,vent_mode,5",
                "2026-12-15 10:00,vent,1", "2026-12-15 10:05,padlas,4.2", "2026-12-15 10:10,padlas,");
        MainActivity main = start();
        // The server sends "12345 Wh"; one decimal of 12.345 gives 12.3, while 1234567 Wh is
        // expected with no decimals as 1235.
        assertEquals("12.3", text(main, R.id.energyDay));
        assertEquals("1235", text(main, R.id.energyYear));
        assertEquals("1234", text(main, R.id.pvPower));
        assertEquals("3.25", text(main, R.id.pvDcI));
        // outside names sensor 28.0001, whose value -2.46 is expected rounded to one decimal on
        // both outside tiles.
        assertEquals("-2.5", text(main, R.id.tempOutside));
        assertEquals("-2.5", text(main, R.id.tempOutside2));
        assertEquals("21.5", text(main, R.id.tempHouse));
        assertEquals("----", text(main, R.id.tempAttic));
        assertEquals(main.getString(R.string.heat_mode2), text(main, R.id.heatMode));
        assertEquals("???", text(main, R.id.heatState));
        assertEquals("???", text(main, R.id.dhwMode));
        assertEquals(main.getString(R.string.dhwc_mode5), text(main, R.id.ventMode));
        assertEquals(main.getString(R.string.vent_state1), text(main, R.id.ventState));
        // total has no row, so its tile is expected to read Error.
        assertEquals("Error", text(main, R.id.energyTotal));
        // A first load that succeeds shows no snackbar, so no snackbar text view is found.
        assertNull(snackbar(main));
    }

    @Test
    public void fabAndRefreshMenuLoadAgainAndShowUpdateOk() throws Exception {
        server = serve(folder, "2026-12-15 10:00,pac,100");
        MainActivity main = start();
        assertEquals("100", text(main, R.id.pvPower));

        // The file is rewritten before the tap, so the screen can only show 200 if the reload
        // asked the server again.
        write("2026-12-15 10:05,pac,200");
        Launcher.tap(main, "fab");
        // This is checked before settle because the answer is delivered only when settle idles the
        // main looper, so the circle is still shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wait_cicrcle).getVisibility());
        Launcher.settle();
        assertEquals(View.GONE, main.findViewById(R.id.wait_cicrcle).getVisibility());
        assertEquals("200", text(main, R.id.pvPower));
        // Unlike the first load, a reload confirms with update_ok.
        assertEquals(main.getString(R.string.update_ok), snackbar(main));

        write("2026-12-15 10:10,pac,300");
        Launcher.tap(main, "refresh_menu");
        Launcher.settle();
        assertEquals("300", text(main, R.id.pvPower));
        assertEquals(main.getString(R.string.update_ok), snackbar(main));
    }

    @Test
    public void versionMenuShowsNameAndVersion() throws Exception {
        MainActivity main = start();
        Launcher.tap(main, "version_menu");
        Launcher.settle();
        assertEquals("House monitor 1.0", snackbar(main));
    }

    @Test
    public void bodyThatIsNotJsonShowsUpdateFailed() throws Exception {
        server = serve(folder, "2026-12-15 10:00,pac,100");
        // json.php now answers status 200 with an HTML body.
        garble(server, "/json.php");
        MainActivity main = start();
        assertEquals(main.getString(R.string.update_failed), snackbar(main));
    }

    @Test
    public void noPhoneStateAccessShowsAccessFailed() throws Exception {
        // Access is denied both for the application and in the TelephonyManager shadow, which
        // overrides the grant made before the test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setReadPhoneStatePermission(false);
        server = serve(folder, "2026-12-15 10:00,pac,100");
        MainActivity main = start();
        assertEquals(main.getString(R.string.access_failed), snackbar(main));
        // The denial must not stop the readings from loading.
        assertEquals("100", text(main, R.id.pvPower));
    }
}
