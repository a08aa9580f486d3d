package hu.jalvenix.gombos.hazmester;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.pump.ApiClient;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one graph chosen by the GRAPH_TYPE extra. The data is requested once in onCreate and drawn
 * in onRequestFinished.
 */
public class GraphActivity extends AppCompatActivity implements ApiClient.RequestListener {
    public enum GraphType {
        GRAPH_UNDEFINED,
        GRAPH_POWER,
        GRAPH_DCU,
        GRAPH_DCI,
        GRAPH_ENERGY_DAY,
        GRAPH_ENERGY_MONTH,
        GRAPH_ENERGY_YEAR,
        GRAPH_TEMPERATURE
    }

    public ApiClient client;
    public GraphType graphType;
    public String temperatureSensor;
    public MyView graphView;

    public class ValueRange {
        /**
         * If computeRange finds no usable entries it returns these values unchanged, so min is
         * greater than max.
         */
        public float min = 1000000.00f; // This is like infinitive...
        public float max = -1000000.00f; // This is like negative infinitive...
    }

    /**
     * {@inheritDoc}
     *
     * Read the extended data such as graph name, type etc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        // Extended data ...
        Bundle b = getIntent().getExtras();
        String title = b.getString("hu.example.owner.hazmester.GRAPH_TITLE");

        // The GRAPH_TYPE extra must be present; a null value makes the switch below throw.
        graphType = (GraphType)b.getSerializable("hu.example.owner.hazmester.GRAPH_TYPE");
        if (graphType == GraphType.GRAPH_TEMPERATURE)
            temperatureSensor = b.getString("hu.example.owner.hazmester.GRAPH_TEMPERATURE");

        setTitle(title);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Add "back" arrow to menu bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create API client object and start searching for graph data ... remote URL depends on graphType
        client = new ApiClient(this);
        graphView = findViewById(R.id.canvas);

        // GRAPH_UNDEFINED sends no request, so onRequestFinished never runs for it.
        switch (graphType) {
            case GRAPH_UNDEFINED:
                graphView.setGraphType(GraphType.GRAPH_UNDEFINED);
                break;

            case GRAPH_POWER:
                client.request("json_graph.php?show=power");
                break;

            case GRAPH_DCU:
                client.request("json_graph.php?show=udc");
                break;

            case GRAPH_DCI:
                client.request("json_graph.php?show=idc");
                break;

            case GRAPH_ENERGY_DAY:
                client.request("json_graph.php?show=energy");
                break;

            // Month and year graphs fetch the same data; onRequestFinished groups it differently.
            case GRAPH_ENERGY_YEAR: case GRAPH_ENERGY_MONTH:
            client.request("json_graph.php?show=energyyear");
                break;

            case GRAPH_TEMPERATURE:
                client.request("json_graph.php?show=temperature&sensor=" + temperatureSensor);
                break;
        }

    }

    /**
     * {@inheritDoc}
     * What to do when options in menu is selected.
     *
     * We need to take care of only back on upper left corner.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.finish();
        }

        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * This method process the retrieved result if there is the data, and update the user
     * interface parts accordingly.
     *
     * @param url the requested URL
     * @param result the response body
     */
    @Override
    public void onRequestFinished(String url, String result) {
        // After any fetch failure the result is "", which fails parsing here and shows the error
        // snackbar.
        JSONObject root;
        try {
            // Create a JSON object hierarchy from the results
            root = new JSONObject(result);

         } catch (JSONException e) {
            // This is fatal failure...
            String errorFormat = getString(R.string.format_error);

            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.canvas), errorFormat, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();

            return;
        }

        // Initialize graph view
        for (int i = 0; i < graphView.barValues.length; i++) {
            // Every bar is reset before drawing, so slots absent from this response don't keep
            // earlier values.
            graphView.barValues[i] = graphView.chartHeight - 20.0f;
        }

        graphView.setGraphType(graphType);

        int iValue;
        float fValue;
        ValueRange vRange;
        String key;
        String value;
        Iterator<String> iter;

        switch (graphType) {

            case GRAPH_POWER:
                vRange = computeRange(root);
                // Set up max range
                if (vRange.max <= 1000) {
                    // Above 2000 the Y type stays as the view already had it. With no data, max is
                    // -1000000, so POWER1000 is chosen.
                    graphView.setYType(MyView.YType.YTYPE_POWER1000);
                } else
                if (vRange.max <= 2000) {
                    graphView.setYType(MyView.YType.YTYPE_POWER2000);
                }

                plotSeries(root, 1);
                break;

            case GRAPH_DCU:
                plotSeries(root, 1);
                break;

            case GRAPH_DCI:
                plotSeries(root, 1);
                break;

            case GRAPH_ENERGY_DAY:
                // Daily energy values are divided by 1000 before plotting.
                plotSeries(root, 1000);
                break;

            case GRAPH_ENERGY_MONTH:
                float[] monthValues = new float[12]; // Summary of values belonging to a month of year
                int monthIndex = 0;
                int monthDay = 0;
                // Walks days 1 to 366. monthDay counts within the current month, and the index
                // moves on once monthDay exceeds MONTH_DAYS for that month.
                for (int day = 1; day < 367; day ++) {
                    monthDay ++;

                    // Move on to the next month when the day passes the length of the current one
                    if (monthDay > MyView.MONTH_DAYS[monthIndex]) {
                        monthIndex++;
                        monthDay = 1;
                    }

                    // Days missing from the data are skipped
                    key = Integer.toString(day);
                    try {
                        fValue = (float)root.getDouble(key);
                    } catch (JSONException e) {
                        // A missing day is skipped, but it still advanced the month counter above,
                        // so later days land in the right month.
                        continue;
                    }

                    monthValues[monthIndex] += fValue; // Summarize data
                }

                // The monthly sums, divided by 1000, go to bars 0 to 11.
                for (int j = 0; j < 12; j++)
                    graphView.setBarValue(monthValues[j] / 1000.0f, j);

                break;

            case GRAPH_ENERGY_YEAR:
                iter = root.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    // Apart from "empty" keys, every key must parse as an integer and is used
                    // directly as the bar index.
                    if (key.contains("empty")) {
                        continue;
                    }

                    // Retrieve the month's value
                    try {
                        value = root.getString(key);
                    } catch (JSONException e) {
                        // This value is not defined !!!
                        continue;
                    }

                    iValue = Integer.valueOf(key);
                    fValue = Float.valueOf(value);
                    graphView.setBarValue(fValue / 1000.0f, iValue);
                }
                break;

            case GRAPH_TEMPERATURE:
                // Find the highest bar we have
                vRange = computeRange(root);
                // Set the chart min and max
                int minValue = (int)Math.floor(vRange.min);
                // The bounds are whole numbers enclosing the data; for example, min 18.4 and max
                // 23.2 give 18 and 24.
                int maxValue = (int)Math.ceil(vRange.max);
                graphView.yMin = minValue; graphView.yMax = maxValue;

                iter = root.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    // Only "hour:minute" keys carry samples; other keys in the object are ignored.
                    if (!key.contains(":"))
                        continue;

                    try {
                        value = root.getString(key);
                    } catch (JSONException e) {
                        // This value is not defined !!!
                        continue;
                    }

                    // Get hour and minute values form the key
                    String[] keyParts = key.split(":");
                    // Get the values from the comma delimited string
                    String[] valueParts = value.split(",");

                    // Convert values to bar index and bar value
                    if (keyParts.length < 2) continue; // Ignore value
                    if (valueParts.length < 1) continue; // Ignore value

                    // Five-minute slots: "13:27" gives 13*12 + 27/5 = 161, and 23:55 is the last
                    // slot, 287.
                    iValue = Integer.valueOf(keyParts[0]) * 12 + (Integer.valueOf(keyParts[1]) / 5);
                    // Bars are heights above yMin; for example, 21.7 with minValue 18 plots 3.7.
                    fValue = Float.valueOf(valueParts[0]) - minValue;

                    graphView.setBarValue(fValue, iValue);
                }
                break;

            default:
                // Graph type is not handled
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.canvas), "Ez m\u00e9g nincsen k\u00e9sz!!!", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                break;
        }

        // Adjust to min of width and height
        View cv = graphView.findViewById(R.id.canvas);
        int sizeWidth = cv.getWidth();
        int sizeHeight = cv.getHeight();
        // The canvas is made square using the smaller of its current width and height.
        int imageSize = (sizeWidth < sizeHeight)? sizeWidth : sizeHeight;

        ViewGroup.LayoutParams lp = cv.getLayoutParams();
        lp.height = imageSize; lp.width = imageSize;
        cv.setLayoutParams(lp);
    }

    /**
     * Read the series values from JSON data collection into a graph
     *
     * @param json JSON object with "hour:minute" keys
     * @param div Scale the Y values
     */
    public final void plotSeries(JSONObject json, float div) {
        int iValue;
        float fValue;
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.contains(":"))
                continue;

            String value;
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                // This value is not defined !!!
                continue;
            }

            // Get hour and minute values form the key
            String[] keyParts = key.split(":");

            // Convert values to bar index and bar value
            iValue = Integer.valueOf(keyParts[0]) * 12 + (Integer.valueOf(keyParts[1]) / 5);
            // Unlike temperature values, the whole value is parsed, so it must be a single number.
            // For example, 2500 with div 1000 plots 2.5.
            fValue = Float.valueOf(value) / div;

            graphView.setBarValue(fValue, iValue);
        }
    }

    /**
     * Find the lowest and highest value from the JSON string
     *
     * @param json JSON object with "hour:minute" keys
     * @return the min and max value of the group
     */
    public final ValueRange computeRange(JSONObject json) {
        ValueRange result = new ValueRange();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.contains(":"))
                continue;

            String value;
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                // This value is not defined !!!
                continue;
            }

            // Get the values from the comma delimited string
            String[] valueParts = value.split(",");

            // Convert values to bar index and bar value
            if (valueParts.length < 1) continue; // Ignore value

            // Only the first comma-separated field counts towards the range.
            float fValue = Float.valueOf(valueParts[0]);

            // Find min and max
            if (fValue > result.max)
                result.max = fValue;
            if (fValue < result.min)
                result.min = fValue;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     *
     * Nothing to do when the request starts.
     */
    @Override
    public void onRequestStarted() {}
}
