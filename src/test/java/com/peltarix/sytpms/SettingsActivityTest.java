/*
 * Robolectric tests that drive the settings screen through its full lifecycle. Each test seeds the
 * default shared preferences with a vehicle type and four sensor slots, then taps the type toggle,
 * preferences and dialog buttons. It then checks the stored values, which toggle child is
 * selected, the preference summaries and the dialogs shown. Helpers idle the main looper after
 * each click so posted work runs before the assertions. A replacement security manager turns
 * System.exit into a counted exception, and the @After step removes it again.
 */
package com.peltarix.sytpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit builds a new instance for every test, so each test reads the default preferences of
     * the Robolectric application afresh.
     */
    SharedPreferences sPre = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;
    SettingsActivity.SettingsFragment fragment;
    /**
     * Holds one count that checkExit releases, so a test can tell whether an exit was requested.
     */
    final CountDownLatch exited = new CountDownLatch(1);

    @After
    public void stop() {
        // Clears mainloop after every test, as is also done between the two starts of one test,
        // and drops the exit-catching manager so later tests run without it.
        activity.mainloop = false;
        System.setSecurityManager(null);
    }

    /** Stores the type and four slots of different values, then starts the screen as Android would. */
    void start(String carformat) {
        SharedPreferences.Editor e = sPre.edit();
        if (carformat != null) {
            e.putString("carformat", carformat);
        }
        // Slot i holds MACi, 30+i, 20+i and 200+i, so slot 3 holds MAC3, 33, 23 and 203; after a
        // swap, each value shows which slot it came from.
        for (int i = 1; i <= 4; i++) {
            e.putString("Mac" + i, "MAC" + i).putInt("Volt" + i, 30 + i).putInt("Temp" + i, 20 + i).putInt("Psi" + i, 200 + i);
        }
        // Alarms are stored off so that assertCleared can see the clearing step switch them on,
        // and commit writes them before the activity is built.
        e.putBoolean("alarm_sound", false).putBoolean("alarm_pop", false).putBoolean("alarm_battery", false).commit();
        // setup() runs create, start, resume and visible, as a real launch would.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * As the tests show, child 0 is Motorcycle, 1 is Tricycle and 2 is Car.
     */
    ViewGroup toggle() {
        return activity.findViewById(R.id.mstb_bt01);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no dialog has been shown in the current test.
     */
    AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(Preference preference) {
        preference.performClick();
        idle();
    }

    void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Lets System.exit throw instead of ending the test JVM, and counts the request. */
    void catchExit() {
        // checkPermission allows everything, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Counts before throwing, so the latch records the request even when the exception
                // is swallowed further up.
                exited.countDown();
                throw new SecurityException("exit " + status);
            }
        });
    }

    void assertCleared() {
        for (int i = 1; i <= 4; i++) {
            assertEquals("", sPre.getString("Mac" + i, null));
            assertEquals(0, sPre.getInt("Volt" + i, -1) + sPre.getInt("Temp" + i, -1) + sPre.getInt("Psi" + i, -1));
        }
        // Every alarm must end up on, the opposite of what start stored.
        assertTrue(sPre.getBoolean("alarm_sound", false) && sPre.getBoolean("alarm_pop", false) && sPre.getBoolean("alarm_battery", false));
    }

    /**
     * For example, assertSlot(3, 4) expects slot 3 to hold MAC4, 34, 24 and 204.
     */
    void assertSlot(int slot, int from) {
        assertEquals("MAC" + from, sPre.getString("Mac" + slot, null));
        assertEquals(30 + from, sPre.getInt("Volt" + slot, 0));
        assertEquals(20 + from, sPre.getInt("Temp" + slot, 0));
        assertEquals(200 + from, sPre.getInt("Psi" + slot, 0));
    }

    String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void opensOnCarWhenNoTypeIsStored() {
        start(null);
        assertTrue(toggle().getChildAt(2).isSelected());
        assertFalse(toggle().getChildAt(0).isSelected());
        // With no type and no limits stored, the Car defaults are shown.
        assertEquals("80.0°C", summary("hightempseek"));
        assertEquals("3.0Bar", summary("hipsiseek"));
        assertEquals("1.8Bar", summary("lopsiseek"));
    }

    @Test
    public void opensOnTheStoredTypeAndShowsCarForAnUnknownOne() {
        start("Tricycle");
        assertTrue(toggle().getChildAt(1).isSelected());
        activity.mainloop = false;
        // "Truck" matches none of the three states, so the screen falls back to Car (child 2).
        start("Truck");
        assertTrue(toggle().getChildAt(2).isSelected());
    }

    @Test
    public void cancelledTypeChangePutsTheToggleBackAndCanAskAgain() throws Exception {
        start("Car");
        // Tapping the state that is already selected asks nothing, while tapping Motorcycle
        // records it as the pending choice and opens a dialog that cannot be cancelled.
        toggle().getChildAt(2).performClick();
        assertNull(latest());
        toggle().getChildAt(0).performClick();
        assertEquals("Motorcycle", sPre.getString("carformatEx", null));
        AlertDialog ask = latest();
        assertTrue(ask.isShowing());
        assertFalse(shadowOf(ask).isCancelable());
        // Here the positive button declines the change, which only sets TYPECANCEL.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(sPre.getBoolean("TYPECANCEL", false));
        // Message 0 makes the activity act on TYPECANCEL. It reselects Car, clears the flag and
        // resets the pending choice, while the stored type and the slots stay as they were.
        activity.SendMessage(0);
        idle();
        assertTrue(toggle().getChildAt(2).isSelected());
        assertFalse(sPre.getBoolean("TYPECANCEL", true));
        assertEquals("Car", sPre.getString("carformatEx", null));
        assertEquals("Car", sPre.getString("carformat", null));
        assertSlot(1, 1);
        toggle().getChildAt(0).performClick();
        // A fresh dialog on the second tap shows that declining does not block later requests.
        assertNotSame(ask, latest());
        assertTrue(latest().isShowing());
        controller.pause().stop().destroy();
        // After destroy, any thread running code from a nested class of SettingsActivity gets
        // three seconds to finish and must then be dead.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(SettingsActivity.class.getName() + "$")) {
                    thread.join(3000);
                    assertFalse("poll thread outlives the destroyed screen", thread.isAlive());
                }
            }
        }
    }

    @Test
    public void acceptedTypeChangeStoresTheTypeClearsTheSlotsAndExits() throws Exception {
        start("Car");
        toggle().getChildAt(1).performClick();
        // Installed after the tap but before the press, so only the accept step can reach the
        // intercepted exit.
        catchExit();
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Tricycle", sPre.getString("carformat", null));
        assertCleared();
        // Waits up to five seconds rather than checking the count at once.
        assertTrue(exited.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void resetClearsTheSlotsAndItsExitEndsTheProcess() {
        start("Car");
        // Clearing happens on the click itself, before any dialog button is pressed.
        click(fragment.findPreference("reset"));
        assertCleared();
        AlertDialog dialog = latest();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.NeedRestart), shadowOf(dialog).getMessage().toString());
        catchExit();
        try {
            press(dialog, AlertDialog.BUTTON_NEGATIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(0, exited.getCount());
    }

    @Test
    public void motorcycleTireChangeExchangesOnlyMac3AndMac4() {
        start("Motorcycle");
        click(fragment.findPreference("tirech"));
        assertEquals("MAC4", sPre.getString("Mac3", null));
        assertEquals("MAC3", sPre.getString("Mac4", null));
        // 33 is slot 3's own voltage, so only the MAC addresses trade places.
        assertEquals(33, sPre.getInt("Volt3", 0));
        assertEquals(activity.getString(R.string.tire_change_ok), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void tricycleTireChangeSwapsTheChosenPair() {
        start("Tricycle");
        click(fragment.findPreference("tirech"));
        AlertDialog list = latest();
        // The Tricycle list offers pair buttons; btf32 exchanges slots 3 and 4 completely and
        // leaves slot 1 alone.
        assertTrue(list.findViewById(R.id.btf31).isShown() && list.findViewById(R.id.btf33).isShown());
        list.findViewById(R.id.btf32).performClick();
        assertSlot(3, 4);
        assertSlot(4, 3);
        assertSlot(1, 1);
        assertFalse(list.isShowing());
        assertEquals(activity.getString(R.string.tire_change_ok), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void carTireChangeStartsASecondSwapFromTheFirst() {
        start("Car");
        click(fragment.findPreference("tirech"));
        AlertDialog list = latest();
        assertTrue(list.findViewById(R.id.btf06).isShown());
        // The first pick only closes the list; the second pick finishes the swap.
        list.findViewById(R.id.btf01).performClick();
        assertFalse(list.isShowing());
        click(fragment.findPreference("tirech"));
        latest().findViewById(R.id.btf02).performClick();
        // The combined result is that slot 1 takes slot 3's data, slot 2 takes slot 1's, slot 3
        // takes slot 2's, and slot 4 is unchanged.
        assertSlot(1, 3);
        assertSlot(2, 1);
        assertSlot(3, 2);
        assertSlot(4, 4);
        assertEquals(activity.getString(R.string.tire_change_ok), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void unitChangesRewriteTheSummariesAndALowLimitPullsTheHighOneUp() {
        start("Car");
        ((ListPreference) fragment.findPreference("tempformat")).setValue("°F");
        // 80 °C × 9/5 + 32 = 176 °F.
        assertEquals("176.0°F", summary("hightempseek"));
        ((ListPreference) fragment.findPreference("psiformat")).setValue("Kpa");
        ((SeekBarPreference) fragment.findPreference("hipsiseek")).setValue(250);
        // 250 is shown unchanged in Kpa, so the seek value is held in that unit.
        assertEquals("250.0Kpa", summary("hipsiseek"));
        ((ListPreference) fragment.findPreference("psiformat")).setValue("Psi");
        // 250 Kpa × 0.145 ≈ 36.26, shown to one decimal as 36.3 Psi.
        assertEquals("36.3Psi", summary("hipsiseek"));
        ((SeekBarPreference) fragment.findPreference("lopsiseek")).setValue(400);
        // Setting the low limit to 400, above the high limit of 250, pulls the high limit up to
        // 400, and 400 × 0.145 ≈ 58.0 Psi.
        assertEquals(400, sPre.getInt("hipsiseek", 0));
        assertEquals("58.0Psi", summary("hipsiseek"));
        assertEquals("58.0Psi", summary("lopsiseek"));
    }

    @Test
    public void versionShowsTheAppVersionAndATapDoesNothing() throws Exception {
        start("Car");
        Preference version = fragment.findPreference("version");
        // The expected summary is the versionName of the app's own package.
        String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(name, version.getSummary().toString());
        click(version);
        // A tap on the version entry opens no dialog, starts no activity and leaves the slots
        // untouched.
        assertNull(latest());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSlot(1, 1);
    }
}
