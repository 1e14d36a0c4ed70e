/*
 * Settings screen for a tire pressure monitor that keeps all of its state in the default
 * SharedPreferences. A three-position toggle picks the vehicle type, and a preference fragment
 * shows alarm thresholds, resets stored sensor data and swaps sensor slots between wheel
 * positions. The toggle does not change the active type directly: it writes a pending key
 * "carformatEx", the fragment's preference listener notices that key, and a dialog either commits
 * it to "carformat" and exits the process, or sets "TYPECANCEL". A background thread in the
 * activity sends a message every second, and the handler uses that tick to move the toggle back to
 * the committed type once "TYPECANCEL" is set. Sensor slots 1 to 4 each hold MacN, VoltN, TempN
 * and PsiN keys.
 */
package com.peltarix.sytpms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

/**
 * Activity that hosts the preference fragment and the vehicle-type toggle; it talks to the
 * fragment only through shared preference keys, never by calling it.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before the polling thread starts, so ticks from that thread find it
     * set.
     */
    SharedPreferences sPre;
    /**
     * Toggle positions map 0 to Motorcycle, 1 to Tricycle and 2 to Car; onCreate, the handler and
     * the change listener all repeat this mapping, so all three must change together.
     */
    MultiStateToggleButton button;
    /**
     * Loop flag for the polling thread; once onDestroy clears it, the thread exits at its next
     * check, up to about one second later.
     */
    boolean mainloop = true;
    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * touch the toggle view; the background thread reaches it only through SendMessage.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Only what 0, the one-second tick, is acted on; any other code goes straight to the
            // base handler.
            switch (msg.what) {
                case 0:
                    // TYPECANCEL is set by the fragment when the user cancels a type change, and
                    // this tick is what turns it into a toggle reset, so the toggle snaps back
                    // within about a second of the cancel.
                    if (sPre.getBoolean("TYPECANCEL", false) == true) {
                        // Restores the toggle to the committed type, not the pending carformatEx;
                        // an unrecognized value leaves the toggle where it is.
                        String carmode = sPre.getString("carformat", "Car");
                        if (carmode.compareTo("Car") == 0) {
                            button.setValue(2);
                        }
                        if (carmode.compareTo("Motorcycle") == 0) {
                            button.setValue(0);
                        }
                        if (carmode.compareTo("Tricycle") == 0) {
                            button.setValue(1);
                        }
                        // Clearing the flag makes the reset happen once; if it stayed set, every
                        // tick would force the toggle back and undo any new choice.
                        sPre.edit().putBoolean("TYPECANCEL", false).apply();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_activity);

        sPre = PreferenceManager.getDefaultSharedPreferences(this);
        // On recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state avoids two stacked copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        //-------------------------------------------------------MULTISTATETB INITIAL
        button = findViewById(R.id.mstb_bt01);
        // Maps the stored type to a toggle position, e.g. "Tricycle" gives 1; the unconditional
        // setValue(2) first makes Car the position for a missing or unknown value.
        String carmode = sPre.getString("carformat", "Car");
        button.setValue(2);
        if (carmode.compareTo("Car") == 0) {
            button.setValue(2);
        }
        if (carmode.compareTo("Motorcycle") == 0) {
            button.setValue(0);
        }
        if (carmode.compareTo("Tricycle") == 0) {
            button.setValue(1);
        }
        //-------------------------------------------------------MULTISTATETB INITIAL END
        //--------------------------TYPE CHANGE SETTING--------------------------
        button.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // Writes only the pending key carformatEx; carformat itself stays unchanged until
                // the fragment's confirmation dialog commits it.
                switch (value) {
                    case 0:
                        sPre.edit().putString("carformatEx", "Motorcycle").apply();
                        break;
                    case 1:
                        sPre.edit().putString("carformatEx", "Tricycle").apply();
                        break;
                    case 2:
                        sPre.edit().putString("carformatEx", "Car").apply();
                        break;
                }
            }
        });
        //--------------------------TYPE CHANGE SETTING END--------------------------
        new Thread(new Runnable() {
            public void run() {
                while (mainloop) {
                    delay(1000);
                    SendMessage(0);
                }
            }
        }).start();
    }
    @Override
    protected void onDestroy() {
        // Stops the polling loop so the thread stops posting ticks for this activity; it ends
        // after its current sleep.
        mainloop = false;
        super.onDestroy();
    }
    /**
     * Sleeps the calling thread; an interruption is printed and the method returns early instead
     * of throwing.
     */
    public void delay(int ms) {
        try {
            Thread.sleep(ms);
        }   catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the code in a new Message and queues it to mHandler, which lets the polling thread
     * hand work to the main thread.
     */
    public void SendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }
    /**
     * Preference screen built from root_preferences. It keeps the threshold summaries in step with
     * their unit settings, watches the pending vehicle type, and offers the reset and tire-swap
     * actions.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements ToggleButton.OnValueChangedListener,
            SharedPreferences.OnSharedPreferenceChangeListener {
        SharedPreferences sPre;
        /**
         * Cached copies of the four sensor slot strings, loaded in onCreatePreferences; swap
         * handlers exchange these fields and write both back, so a swap starts from the fields
         * rather than rereading preferences.
         */
        String Mac1 = "";
        String Mac2 = "";
        String Mac3 = "";
        String Mac4 = "";
        /**
         * Buttons of the car swap dialog, one for each pair of the four slots; reassigned each
         * time the dialog opens.
         */
        ImageButton btf01, btf02, btf03, btf04, btf05, btf06;
        /**
         * Buttons of the tricycle swap dialog, covering slot pairs 1–3, 3–4 and 1–4.
         */
        ImageButton btf31, btf32, btf33;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Preferences must be inflated first, since every findPreference below looks up keys
            // from this resource.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            sPre = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Mac1 = sPre.getString("Mac1", "");
            Mac2 = sPre.getString("Mac2", "");
            Mac3 = sPre.getString("Mac3", "");
            Mac4 = sPre.getString("Mac4", "");
            // Returns true to mark the click handled; it performs no action.
            Preference verpref = findPreference("version");
            verpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
            // Reset clears each slot's stored MAC, voltage, temperature and pressure, turns the
            // three alarm switches on, then asks the user to exit because a restart is needed.
            Preference resetpref = findPreference("reset");
            resetpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    sPre.edit().putString("Mac1", "").apply();
                    sPre.edit().putString("Mac2", "").apply();
                    sPre.edit().putString("Mac3", "").apply();
                    sPre.edit().putString("Mac4", "").apply();
                    sPre.edit().putInt("Volt1", 0).apply();
                    sPre.edit().putInt("Volt2", 0).apply();
                    sPre.edit().putInt("Volt3", 0).apply();
                    sPre.edit().putInt("Volt4", 0).apply();
                    sPre.edit().putInt("Temp1", 0).apply();
                    sPre.edit().putInt("Temp2", 0).apply();
                    sPre.edit().putInt("Temp3", 0).apply();
                    sPre.edit().putInt("Temp4", 0).apply();
                    sPre.edit().putInt("Psi1", 0).apply();
                    sPre.edit().putInt("Psi2", 0).apply();
                    sPre.edit().putInt("Psi3", 0).apply();
                    sPre.edit().putInt("Psi4", 0).apply();
                    sPre.edit().putBoolean("alarm_sound", true).apply();
                    sPre.edit().putBoolean("alarm_pop", true).apply();
                    sPre.edit().putBoolean("alarm_battery", true).apply();
                    sPre.edit().commit();

                    // Not cancelable, so the only way out is the button, which ends the process
                    // with System.exit(0); the next launch then reads the cleared values.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage(getResources().getString(R.string.NeedRestart))
                            .setNegativeButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            }).show();
                    return true;
                }
            });

            // Swap behaviour depends on the committed vehicle type; each branch exchanges two
            // slots so the stored sensor data follows a tire moved to a new wheel position.
            Preference tirechpref = findPreference("tirech");
            tirechpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Log.e("SYTPMS", "tirech CLICK");
                    String carmode = sPre.getString("carformat", "Car");
                    // Motorcycle swaps only Mac3 and Mac4, with no picker dialog and no exchange
                    // of the stored readings.
                    if (carmode.compareTo("Motorcycle") == 0) {
                        String tmp = Mac3;
                        Mac3 = Mac4;
                        Mac4 = tmp;
                        sPre.edit().putString("Mac3", Mac3).apply();
                        sPre.edit().putString("Mac4", Mac4).apply();
                        new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                    }
                    if (carmode.compareTo("Tricycle") == 0) {
                        // The button lookups come after show() because the dialog's content view
                        // exists only once it has been shown; before that they would return null.
                        AlertDialog sl = new AlertDialog.Builder(getActivity()).setView(R.layout.simple_list_item02).show();
                        btf31 = sl.findViewById(R.id.btf31);
                        btf32 = sl.findViewById(R.id.btf32);
                        btf33 = sl.findViewById(R.id.btf33);
                        btf31.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 1 and 3. Each slot-1 value is saved in a local
                                // before slot 1 is overwritten with slot 3's, and the local then
                                // goes into slot 3; e.g. Psi1=220 and Psi3=240 become Psi1=240 and
                                // Psi3=220. apply() updates the in-memory map at once, so the
                                // following getInt calls already see the new values.
                                String tmp = Mac1;
                                Mac1 = Mac3;
                                Mac3 = tmp;
                                sPre.edit().putString("Mac1", Mac1).apply();
                                sPre.edit().putString("Mac3", Mac3).apply();
                                int ivolt = sPre.getInt("Volt1", 0);
                                sPre.edit().putInt("Volt1", sPre.getInt("Volt3", 0)).apply();
                                sPre.edit().putInt("Volt3", ivolt).apply();
                                int itemp = sPre.getInt("Temp1", 0);
                                sPre.edit().putInt("Temp1", sPre.getInt("Temp3", 0)).apply();
                                sPre.edit().putInt("Temp3", itemp).apply();
                                int ipsi = sPre.getInt("Psi1", 0);
                                sPre.edit().putInt("Psi1", sPre.getInt("Psi3", 0)).apply();
                                sPre.edit().putInt("Psi3", ipsi).apply();
                                // Dismisses the picker before showing the confirmation, so only
                                // one dialog stays on screen.
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf32.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 3 and 4 with the same save-then-overwrite order;
                                // unlike the motorcycle case, the readings move along with the
                                // MACs.
                                String tmp = Mac3;
                                Mac3 = Mac4;
                                Mac4 = tmp;
                                sPre.edit().putString("Mac3", Mac3).apply();
                                sPre.edit().putString("Mac4", Mac4).apply();
                                int ivolt = sPre.getInt("Volt3", 0);
                                sPre.edit().putInt("Volt3", sPre.getInt("Volt4", 0)).apply();
                                sPre.edit().putInt("Volt4", ivolt).apply();
                                int itemp = sPre.getInt("Temp3", 0);
                                sPre.edit().putInt("Temp3", sPre.getInt("Temp4", 0)).apply();
                                sPre.edit().putInt("Temp4", itemp).apply();
                                int ipsi = sPre.getInt("Psi3", 0);
                                sPre.edit().putInt("Psi3", sPre.getInt("Psi4", 0)).apply();
                                sPre.edit().putInt("Psi4", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf33.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 1 and 4 in the same order as the other swaps.
                                String tmp = Mac1;
                                Mac1 = Mac4;
                                Mac4 = tmp;
                                sPre.edit().putString("Mac1", Mac1).apply();
                                sPre.edit().putString("Mac4", Mac4).apply();
                                int ivolt = sPre.getInt("Volt1", 0);
                                sPre.edit().putInt("Volt1", sPre.getInt("Volt4", 0)).apply();
                                sPre.edit().putInt("Volt4", ivolt).apply();
                                int itemp = sPre.getInt("Temp1", 0);
                                sPre.edit().putInt("Temp1", sPre.getInt("Temp4", 0)).apply();
                                sPre.edit().putInt("Temp4", itemp).apply();
                                int ipsi = sPre.getInt("Psi1", 0);
                                sPre.edit().putInt("Psi1", sPre.getInt("Psi4", 0)).apply();
                                sPre.edit().putInt("Psi4", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                    }
                    // Car offers all six pairs of the four slots: btf01 is 1–2, btf02 1–3, btf03
                    // 1–4, btf04 2–3, btf05 2–4 and btf06 3–4.
                    if (carmode.compareTo("Car") == 0) {
                        AlertDialog sl = new AlertDialog.Builder(getActivity()).setView(R.layout.simple_list_item01).show();
                        btf01 = sl.findViewById(R.id.btf01);
                        btf02 = sl.findViewById(R.id.btf02);
                        btf03 = sl.findViewById(R.id.btf03);
                        btf04 = sl.findViewById(R.id.btf04);
                        btf05 = sl.findViewById(R.id.btf05);
                        btf06 = sl.findViewById(R.id.btf06);

                        btf01.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 1 and 2; reversing the first two writes of any pair
                                // would copy slot 2 into both slots and lose slot 1's value.
                                String tmp = Mac1;
                                Mac1 = Mac2;
                                Mac2 = tmp;
                                sPre.edit().putString("Mac1", Mac1).apply();
                                sPre.edit().putString("Mac2", Mac2).apply();
                                int ivolt = sPre.getInt("Volt1", 0);
                                sPre.edit().putInt("Volt1", sPre.getInt("Volt2", 0)).apply();
                                sPre.edit().putInt("Volt2", ivolt).apply();
                                int itemp = sPre.getInt("Temp1", 0);
                                sPre.edit().putInt("Temp1", sPre.getInt("Temp2", 0)).apply();
                                sPre.edit().putInt("Temp2", itemp).apply();
                                int ipsi = sPre.getInt("Psi1", 0);
                                sPre.edit().putInt("Psi1", sPre.getInt("Psi2", 0)).apply();
                                sPre.edit().putInt("Psi2", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf02.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tmp = Mac1;
                                Mac1 = Mac3;
                                Mac3 = tmp;
                                sPre.edit().putString("Mac1", Mac1).apply();
                                sPre.edit().putString("Mac3", Mac3).apply();
                                int ivolt = sPre.getInt("Volt1", 0);
                                sPre.edit().putInt("Volt1", sPre.getInt("Volt3", 0)).apply();
                                sPre.edit().putInt("Volt3", ivolt).apply();
                                int itemp = sPre.getInt("Temp1", 0);
                                sPre.edit().putInt("Temp1", sPre.getInt("Temp3", 0)).apply();
                                sPre.edit().putInt("Temp3", itemp).apply();
                                int ipsi = sPre.getInt("Psi1", 0);
                                sPre.edit().putInt("Psi1", sPre.getInt("Psi3", 0)).apply();
                                sPre.edit().putInt("Psi3", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf03.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tmp = Mac1;
                                Mac1 = Mac4;
                                Mac4 = tmp;
                                sPre.edit().putString("Mac1", Mac1).apply();
                                sPre.edit().putString("Mac4", Mac4).apply();
                                int ivolt = sPre.getInt("Volt1", 0);
                                sPre.edit().putInt("Volt1", sPre.getInt("Volt4", 0)).apply();
                                sPre.edit().putInt("Volt4", ivolt).apply();
                                int itemp = sPre.getInt("Temp1", 0);
                                sPre.edit().putInt("Temp1", sPre.getInt("Temp4", 0)).apply();
                                sPre.edit().putInt("Temp4", itemp).apply();
                                int ipsi = sPre.getInt("Psi1", 0);
                                sPre.edit().putInt("Psi1", sPre.getInt("Psi4", 0)).apply();
                                sPre.edit().putInt("Psi4", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf04.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 2 and 3, with the readings moved in the same
                                // save-then-overwrite order.
                                String tmp = Mac2;
                                Mac2 = Mac3;
                                Mac3 = tmp;
                                sPre.edit().putString("Mac2", Mac2).apply();
                                sPre.edit().putString("Mac3", Mac3).apply();
                                int ivolt = sPre.getInt("Volt2", 0);
                                sPre.edit().putInt("Volt2", sPre.getInt("Volt3", 0)).apply();
                                sPre.edit().putInt("Volt3", ivolt).apply();
                                int itemp = sPre.getInt("Temp2", 0);
                                sPre.edit().putInt("Temp2", sPre.getInt("Temp3", 0)).apply();
                                sPre.edit().putInt("Temp3", itemp).apply();
                                int ipsi = sPre.getInt("Psi2", 0);
                                sPre.edit().putInt("Psi2", sPre.getInt("Psi3", 0)).apply();
                                sPre.edit().putInt("Psi3", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf05.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 2 and 4.
                                String tmp = Mac2;
                                Mac2 = Mac4;
                                Mac4 = tmp;
                                sPre.edit().putString("Mac2", Mac2).apply();
                                sPre.edit().putString("Mac4", Mac4).apply();
                                int ivolt = sPre.getInt("Volt2", 0);
                                sPre.edit().putInt("Volt2", sPre.getInt("Volt4", 0)).apply();
                                sPre.edit().putInt("Volt4", ivolt).apply();
                                int itemp = sPre.getInt("Temp2", 0);
                                sPre.edit().putInt("Temp2", sPre.getInt("Temp4", 0)).apply();
                                sPre.edit().putInt("Temp4", itemp).apply();
                                int ipsi = sPre.getInt("Psi2", 0);
                                sPre.edit().putInt("Psi2", sPre.getInt("Psi4", 0)).apply();
                                sPre.edit().putInt("Psi4", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                        btf06.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps slots 3 and 4, the same pair the motorcycle branch swaps,
                                // but here the voltage, temperature and pressure move too.
                                String tmp = Mac3;
                                Mac3 = Mac4;
                                Mac4 = tmp;
                                sPre.edit().putString("Mac3", Mac3).apply();
                                sPre.edit().putString("Mac4", Mac4).apply();
                                int ivolt = sPre.getInt("Volt3", 0);
                                sPre.edit().putInt("Volt3", sPre.getInt("Volt4", 0)).apply();
                                sPre.edit().putInt("Volt4", ivolt).apply();
                                int itemp = sPre.getInt("Temp3", 0);
                                sPre.edit().putInt("Temp3", sPre.getInt("Temp4", 0)).apply();
                                sPre.edit().putInt("Temp4", itemp).apply();
                                int ipsi = sPre.getInt("Psi3", 0);
                                sPre.edit().putInt("Psi3", sPre.getInt("Psi4", 0)).apply();
                                sPre.edit().putInt("Psi4", ipsi).apply();
                                sl.dismiss();
                                new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.tire_change_ok)).show();
                            }
                        });
                    }
                    // Returns true for every vehicle type, including an unknown one for which
                    // nothing happens.
                    return true;
                }
            });
            // Fills the threshold summaries once at creation, before any change event can call
            // update.
            update();
        }

        /**
         * Rewrites the summaries of the three threshold sliders in the chosen units and keeps the
         * high pressure threshold at or above the low one. The temperature slider holds °C and the
         * pressure sliders hold kPa, converted only for display.
         */
        public void update() {
            Log.e("SYTPMS", "update");
            ListPreference tmpformatpref = findPreference("tempformat");
            SeekBarPreference hightempseekpref = findPreference("hightempseek");
            // For °F the Celsius value is converted as C×9/5+32, e.g. 70 shows "158.0°F"; a unit
            // value other than °C or °F leaves the summary unchanged.
            float fhightemp = hightempseekpref.getValue();
            if (tmpformatpref.getValue().compareTo("°C") == 0) {
                hightempseekpref.setSummary(String.format("%2.1f°C", fhightemp));
            }
            if (tmpformatpref.getValue().compareTo("°F") == 0) {
                hightempseekpref.setSummary(String.format("%2.1f°F", (fhightemp * 9 / 5) + 32));
            }
            ListPreference psiformatpref = findPreference("psiformat");
            SeekBarPreference hippseekpref = findPreference("hipsiseek");
            // The stored kPa value is shown as kPa/100 in Bar or kPa×0.14503774 in psi, e.g. 250
            // shows "2.5Bar", "36.3Psi" or "250.0Kpa".
            float fhightpsi = hippseekpref.getValue();
            if (psiformatpref.getValue().compareTo("Bar") == 0) {
                hippseekpref.setSummary(String.format("%2.1fBar", fhightpsi / 100));
            }
            if (psiformatpref.getValue().compareTo("Psi") == 0) {
                hippseekpref.setSummary(String.format("%2.1fPsi", fhightpsi * 0.14503774));
            }
            if (psiformatpref.getValue().compareTo("Kpa") == 0) {
                hippseekpref.setSummary(String.format("%2.1fKpa", fhightpsi));
            }
            SeekBarPreference lopseekpref = findPreference("lopsiseek");
            float flopsi = lopseekpref.getValue();
            // Raises the high threshold to the low one when it is below it, e.g. low 200 with high
            // 180 makes high 200; setValue persists the value, so while the listener is registered
            // a hipsiseek change arrives and update runs again.
            if (hippseekpref.getValue() < flopsi) {
                hippseekpref.setValue((int) flopsi);
            }
            if (psiformatpref.getValue().compareTo("Bar") == 0) {
                lopseekpref.setSummary(String.format("%2.1fBar", flopsi / 100));
            }
            if (psiformatpref.getValue().compareTo("Psi") == 0) {
                lopseekpref.setSummary(String.format("%2.1fPsi", flopsi * 0.14503774));
            }
            if (psiformatpref.getValue().compareTo("Kpa") == 0) {
                lopseekpref.setSummary(String.format("%2.1fKpa", flopsi));
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("tempformat")) {
                update();
            }
            if (key.equals("psiformat")) {
                update();
            }
            if (key.equals("hightempseek")) {
                update();
            }
            if (key.equals("hipsiseek")) {
                update();
            }
            if (key.equals("lopsiseek")) {
                update();
            }
            if (key.equals("carformatEx")) {
                // Compares the pending and committed types; equal values, such as choosing the
                // type already active, show no dialog.
                String carmodeEx = sPre.getString("carformatEx", "Car");
                Log.e("SYTPMS", "CAR DIFF:" + carmodeEx + "/" + sPre.getString("carformat", "Car"));
                if (carmodeEx.compareTo(sPre.getString("carformat", "Car")) != 0) { //不一樣才顯示
                    // Not cancelable, forcing a choice. The positive button only sets TYPECANCEL,
                    // which the activity's one-second tick turns into a toggle reset, and
                    // carformat keeps its value.
                    new AlertDialog.Builder(getActivity()).setCancelable(false)
                            .setMessage(getResources().getString(R.string.WantToChType))
                            .setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sPre.edit().putBoolean("TYPECANCEL", true).apply();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Commits the pending type, then clears the sensor slots and
                                    // resets the alarm switches as the reset preference does, so
                                    // the new type starts with empty slots.
                                    sPre.edit().putString("carformat", sPre.getString("carformatEx", "Car")).apply();
                                    sPre.edit().putString("Mac1", "").apply();
                                    sPre.edit().putString("Mac2", "").apply();
                                    sPre.edit().putString("Mac3", "").apply();
                                    sPre.edit().putString("Mac4", "").apply();
                                    sPre.edit().putInt("Volt1", 0).apply();
                                    sPre.edit().putInt("Volt2", 0).apply();
                                    sPre.edit().putInt("Volt3", 0).apply();
                                    sPre.edit().putInt("Volt4", 0).apply();
                                    sPre.edit().putInt("Temp1", 0).apply();
                                    sPre.edit().putInt("Temp2", 0).apply();
                                    sPre.edit().putInt("Temp3", 0).apply();
                                    sPre.edit().putInt("Temp4", 0).apply();
                                    sPre.edit().putInt("Psi1", 0).apply();
                                    sPre.edit().putInt("Psi2", 0).apply();
                                    sPre.edit().putInt("Psi3", 0).apply();
                                    sPre.edit().putInt("Psi4", 0).apply();
                                    sPre.edit().putBoolean("alarm_sound", true).apply();
                                    sPre.edit().putBoolean("alarm_pop", true).apply();
                                    sPre.edit().putBoolean("alarm_battery", true).apply();
                                    sPre.edit().commit();
                                    // Exits from a background thread after a one-second sleep,
                                    // which gives the queued apply() writes time to be written out
                                    // before System.exit ends the process.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            delay(1000);
                                            System.exit(0);
                                        }
                                    }).start();
                                }
                            }).show();
                }
            }
        }

        /**
         * Same sleep helper as the activity's; here it is called only by the exit thread, so the
         * main thread is not blocked.
         */
        public void delay(int ms) {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed, so the summaries and the type-change dialog react
            // only to changes made while this screen is in front.
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregisters before the base pause, mirroring onResume, so the preferences object
            // holds no reference to a paused fragment.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onValueChanged(int value) {
            Log.e("SYTPMS", "CHANGE VALUE");
        }
    }
}
