/*
 * Shows a four-page swipeable dashboard, fills it from a JSON status document fetched through
 * ApiClient, and opens GraphActivity when a value view is clicked. onCreate builds the pager,
 * derives a device UUID, then requests json.php. The floating button and the refresh menu item
 * repeat the same request. ApiClient's results arrive in onRequestStarted and onRequestFinished,
 * which toggle a progress view and hand each JSON field to StatusRenderer with a view id.
 * initialLoad is shared between onCreate and onRequestFinished so that no success snackbar appears
 * for the first non-empty json.php response.
 */
package hu.jalvenix.gombos.hazmester;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.pump.ApiClient;
import app.pump.StatusRenderer;

public class MainActivity extends AppCompatActivity implements ApiClient.RequestListener {

    /**
     * Set true in onCreate and cleared once a non-empty json.php response has been handled; while
     * it is true, onRequestFinished shows no "update ok" snackbar.
     */
    public boolean initialLoad;

    public ApiClient dataLoader;
    public SectionsPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    /**
     * Static and null until the first onCreate runs; it holds the application context, which
     * outlives this activity instance.
     */
    public static Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        // With only four pages, a limit of 4 keeps every page's fragment view created. Views on
        // all pages therefore stay in the activity's hierarchy whichever page is showing.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);

        String[] deviceIds =
        {
                "00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000002",
                "00000000-0000-0000-0000-000000000003", ""
        };
        // Stays empty if any step in the try block throws.
        String deviceId = "";

        try
        {
            // requestPermissions only starts the prompt and does not wait for an answer, so on a
            // first run the telephony reads below can still throw SecurityException and land in
            // the catch block.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Device UUID built from the telephony and Android identifiers
            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null return into the text "null", so the hashCode
            // calls below never see a null reference.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // The high 64 bits are the Android id hash, sign-extended from int. The low 64 bits
            // put the device-id hash in the upper 32 bits and OR in the SIM serial hash; for
            // example, hashes 1 and 2 give low bits 0x0000000100000002.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

            deviceId = deviceUuid.toString();
        }
        catch (Exception e)
        {
            // Any failure while reading the identifiers is only reported in a snackbar; startup
            // continues with deviceId empty.
            String info = getString(R.string.access_failed);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.appbar), info, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }

        int idIndex = 0;
        // Linear search: idIndex ends at the first matching entry, or at deviceIds.length when
        // none matches.
        while (idIndex < deviceIds.length && !deviceIds[idIndex].equals(deviceId))
            idIndex++;

        appContext = getApplicationContext();

        dataLoader = new ApiClient(this);
        // Must be set before the first request below so that response stays silent on success.
        initialLoad = true;

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dataLoader.request("json.php");
            }
        });

        // Starts the initial load; its result arrives in onRequestFinished.
        dataLoader.request("json.php");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.refresh_menu)
        {
            dataLoader.request("json.php");
            return true;
        }
        // The version item shows the app name with versionName; if the package lookup fails, the
        // placeholder version text is shown instead.
        if (id == R.id.version_menu)
        {
            String version = "????", info;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
            info = getString(R.string.app_name) + " " + version;
            Snackbar snackbar = Snackbar.make(findViewById(R.id.appbar), info, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }

        // Also reached by the version item, whose branch does not return; the superclass result is
        // returned for it and for every unhandled item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestStarted()
    {
        // Shown here and hidden again at the start of onRequestFinished.
        findViewById(R.id.wait_cicrcle).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFinished(String requestedUrl, String response)
    {
        // Hidden before any check, so empty, unparsable and non-json.php responses all clear the
        // progress view.
        findViewById(R.id.wait_cicrcle).setVisibility(View.GONE);

        // An empty response counts as no connection. initialLoad is left unchanged, so a later
        // successful first load is still silent.
        if (response.length() == 0) {
            String info = getString(R.string.no_connection);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.fab), info, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();

            return;
        }

        // Only json.php responses are rendered; any other URL is ignored once the progress view is
        // hidden.
        if (requestedUrl.contains("json.php")) {
            StatusRenderer renderer = new StatusRenderer(this);
            // Read before initialLoad is cleared below, so it reflects whether this is the first
            // rendered load.
            boolean showSnackBar = !initialLoad;

            try {
                // A malformed body throws here before any view changes. If a later showValue call
                // throws, the views before it keep their new values.
                JSONObject obj = new JSONObject(response);
                renderer.showValue(R.id.energyDay, "daily", obj);
                renderer.showValue(R.id.energyYear, "yearly", obj);
                renderer.showValue(R.id.energyTotal, "total", obj);
                renderer.showValue(R.id.pvPower, "pac", obj);
                renderer.showValue(R.id.pvDcU, "udc", obj);
                renderer.showValue(R.id.pvDcI, "idc", obj);
                renderer.showValue(R.id.tempOutside, "outside", obj);
                renderer.showValue(R.id.tempHouse, "haz_atlag", obj);
                renderer.showValue(R.id.tempAttic, "padlas", obj);
                renderer.showValue(R.id.heatMode, "heating_mode", obj);
                renderer.showValue(R.id.heatState, "heat", obj);
                renderer.showValue(R.id.tempDhwTop, "dhw_top", obj);
                renderer.showValue(R.id.tempDhwBottom, "dhw_bottom", obj);
                renderer.showValue(R.id.dhwMode, "dhwc_mode", obj);
                renderer.showValue(R.id.dhwState, "dhwc", obj);
                // The "outside" key feeds two views, tempOutside and tempOutside2.
                renderer.showValue(R.id.tempOutside2, "outside", obj);
                renderer.showValue(R.id.tempPipe, "hex_in", obj);
                renderer.showValue(R.id.tempToHouse, "hex_out_house", obj);
                renderer.showValue(R.id.ventMode, "vent_mode", obj);
                renderer.showValue(R.id.ventState, "vent", obj);

                if (showSnackBar) {
                    String info = renderer.activity.getString(R.string.update_ok);

                    Snackbar snackbar = Snackbar.make(renderer.activity.findViewById(R.id.appbar), info, Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
            catch (JSONException e)
            {
                String info = renderer.activity.getString(R.string.update_failed);
                Snackbar snackbar = Snackbar.make(renderer.activity.findViewById(R.id.appbar), info, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                System.out.println(e.toString());
            }

            // Cleared after both a successful parse and a JSONException, so every later json.php
            // response shows a snackbar.
            initialLoad = false;
        }
    }

    /**
     * Maps the clicked view's id to a title string and a GraphType, then starts GraphActivity with
     * both in the extras. Only the six listed ids are handled; unlike onTemperatureClick there is
     * no default branch, so it must only be attached to these views.
     */
    public void onPvClick(View view)
    {
        int caption = 0;
        GraphActivity.GraphType type = null;

        switch (view.getId())
        {
            case R.id.pvPower:
                caption = R.string.graphPowerTitle;
                type = GraphActivity.GraphType.GRAPH_POWER;
                break;
            case R.id.pvDcI:
                caption = R.string.graphDcITitle;
                type = GraphActivity.GraphType.GRAPH_DCI;
                break;
            case R.id.pvDcU:
                caption = R.string.graphDcUTitle;
                type = GraphActivity.GraphType.GRAPH_DCU;
                break;
            case R.id.energyDay:
                caption = R.string.graphEnergyDayTitle;
                type = GraphActivity.GraphType.GRAPH_ENERGY_DAY;
                break;
            // The yearly view opens the per-month graph, and the total view below opens the
            // per-year graph.
            case R.id.energyYear:
                caption = R.string.graphEnergyMonthTitle;
                type = GraphActivity.GraphType.GRAPH_ENERGY_MONTH;
                break;
            case R.id.energyTotal:
                caption = R.string.graphEnergyYearTitle;
                type = GraphActivity.GraphType.GRAPH_ENERGY_YEAR;
                break;
        }

        Intent intent = new Intent(this, GraphActivity.class);

        Bundle b = new Bundle();
        b.putString("hu.example.owner.hazmester.GRAPH_TITLE", getString(caption));
        b.putSerializable("hu.example.owner.hazmester.GRAPH_TYPE", type);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Sends the clicked view's JSON key, the same key onRequestFinished uses for that view, as
     * GRAPH_TEMPERATURE, with GraphType GRAPH_TEMPERATURE. Unknown ids return without starting
     * anything.
     */
    public void onTemperatureClick(View view)
    {
        int caption = 0;
        String type = null;

        switch (view.getId())
        {
            // Both outside views open the same graph.
            case R.id.tempOutside:
            case R.id.tempOutside2:
                caption = R.string.temperature_outside;
                type = "outside";
                break;
            case R.id.tempHouse:
                caption = R.string.temperature_house;
                type = "haz_atlag";
                break;
            case R.id.tempDhwTop:
                caption = R.string.temperature_dhwtop;
                type = "dhw_top";
                break;
            case R.id.tempDhwBottom:
                caption = R.string.temperature_dhwbotton;
                type = "dhw_bottom";
                break;
            case R.id.tempPipe:
                caption = R.string.temperature_hexin;
                type = "hex_in";
                break;
            case R.id.tempToHouse:
                caption = R.string.temperature_hexout;
                type = "hex_out_house";
                break;
            case R.id.tempAttic:
                caption = R.string.temperature_attic;
                type = "padlas";
                break;
            default:
                return;
        }

        Intent intent = new Intent(this, GraphActivity.class);

        Bundle b = new Bundle();
        b.putString("hu.example.owner.hazmester.GRAPH_TITLE", getString(caption));
        b.putString("hu.example.owner.hazmester.GRAPH_TEMPERATURE", type);
        b.putSerializable("hu.example.owner.hazmester.GRAPH_TYPE", GraphActivity.GraphType.GRAPH_TEMPERATURE);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Builds each page's fragment from its position; FragmentPagerAdapter keeps created fragments
     * in the FragmentManager and reuses them.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            // Position 0 becomes section 1, matching the cases in SectionFragment.onCreateView.
            args.putInt("section_number", position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the four layouts SectionFragment handles and stays within the offscreen
            // limit set in onCreate.
            return 4;
        }
    }

    /**
     * Static with an empty public constructor so the framework can recreate it from saved state;
     * its only input is the section_number argument.
     */
    public static class SectionFragment extends Fragment {
        public SectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Any section number outside 1 to 4 falls back to the PV layout.
            int layoutId = R.layout.pv_layout;
            switch (getArguments().getInt("section_number"))
            {
                case 1:
                    layoutId = R.layout.pv_layout;
                    break;
                case 2:
                    layoutId = R.layout.tempearature_layout;
                    break;
                case 3:
                    layoutId = R.layout.dhw_layout;
                    break;
                case 4:
                    layoutId = R.layout.vent_layout;
                    break;
            }
            // attachToRoot is false because the ViewPager adds the returned view itself.
            return inflater.inflate(layoutId, container, false);
        }
    }
}
