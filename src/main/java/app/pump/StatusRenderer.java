package app.pump;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import hu.jalvenix.gombos.hazmester.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status view updater helper class
 *
 * This is http independent, and does not make an URL request. It displays the state from a JSON
 * object.
 */
public class StatusRenderer {
    public AppCompatActivity activity;

    public StatusRenderer(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows json[key] in the TextView with this id. A missing view does nothing, a missing key
     * shows "Error" and an empty value shows "----".
     */
    public final void showValue(int id, String key, JSONObject json)
    {
        TextView view = activity.findViewById(id);
        if (view == null)
            return;

        // Default in-case of none
        String text = "Error";

        try {
            String value = json.getString(key);

            // Erase the values we have no valid value for
            if (value.length() == 0) {
                view.setText("----");
                return;
            }

            // Split the value (the string may contain two elements, e.g. a number and its unit,
            // or the first element may be a sensor's hardware id)
            String[] parts = value.split(" ");

            // Energy values
            if (parts.length > 1 && parts[1].equals("Wh")) {
                // Any value whose second word is "Wh" is treated as energy, whatever the key. For
                // example, "12345 Wh" shows 12.3 for daily and 12 otherwise.
                Float re = Float.parseFloat(parts[0]) / 1000; // transfer to kWh from Wh

                // Show daily energy with 1 more decimal point
                if (key.equals("daily"))
                    text = String.format("%.1f", re);
                else
                    text = String.format("%.0f", re);
            }
            else
            if (parts[0].startsWith("28.")) {
                // A value starting with "28." is used as a second key into the same object, and
                // that entry is shown with one decimal. If that entry is missing, "Error" is
                // shown.
                text = String.format("%.1f", Float.parseFloat(json.getString(parts[0])));

            } else
                // Text mapping
                if (key.equals("heating_mode")) {
                    // Checks run in order: energy first, then the "28." prefix, then key-specific
                    // codes. Codes outside a mapping show "???".
                    int iv = Integer.parseInt(parts[0]);
                    switch (iv) {
                        case 0: text = activity.getString(R.string.heat_mode0); break;
                        case 1: text = activity.getString(R.string.heat_mode1); break;
                        case 2: text = activity.getString(R.string.heat_mode2); break;
                        case 3: text = activity.getString(R.string.heat_mode3); break;
                        case 4: text = activity.getString(R.string.heat_mode4); break;
                        case 5: text = activity.getString(R.string.heat_mode5); break;
                        default: text = "???"; break;
                    }
                } else
                if (key.equals("dhwc_mode") || key.equals("vent_mode")) {
                    int iv = Integer.parseInt(parts[0]);
                    // vent_mode uses the same names as dhwc_mode.
                    text = dhwcModeName(iv);
                } else
                if (key.equals("heat")) {
                    int iv = Integer.parseInt(parts[0]);
                    switch (iv) {
                        case 0: text = activity.getString(R.string.heat_state0); break;
                        case 1: text = activity.getString(R.string.heat_state1); break;
                        default: text = "???"; break;
                    }
                } else
                if (key.equals("dhwc")) {
                    int iv = Integer.parseInt(parts[0]);
                    switch (iv) {
                        case 0: text = activity.getString(R.string.dhwc_state0); break;
                        case 1: text = activity.getString(R.string.dhwc_state1); break;
                        default: text = "???"; break;
                    }
                } else
                if (key.equals("vent")) {
                    int iv = Integer.parseInt(parts[0]);
                    switch (iv) {
                        case 0: text = activity.getString(R.string.vent_state0); break;
                        case 1: text = activity.getString(R.string.vent_state1); break;
                        default: text = "???"; break;
                    }
                } else
                    text = parts[0]; // Without translation (may be garbage)


        } catch (JSONException e) {
            // Leave error text
        }

        // Final output
        view.setText(text);
    }

    // Text to certain dhwc_mode int values.
    public final String dhwcModeName(int value) {
        // Only 0, 1, 2 and 5 have names; 3, 4 and any other value give "???".
        switch (value) {
            case 5: return activity.getString(R.string.dhwc_mode5);
            case 2: return activity.getString(R.string.dhwc_mode2);
            case 1: return activity.getString(R.string.dhwc_mode1);
            case 0: return activity.getString(R.string.dhwc_mode0);
            default: return "???";
        }
    }

}
