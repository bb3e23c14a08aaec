/*
 * Robolectric tests drive the settings and help screens the way a user reaches them, from the
 * splash screen's menu. Each test builds SplashActivity, clicks a menu item, then builds the next
 * activity from the intent that click recorded (nextStarted), so the click must come before the
 * build. The first test seeds stored preferences, edits them through change and checks summaries,
 * stored values and what ShareResult and WelcomeActivity read back. The second goes from the help
 * list to one detail page and back up.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaza.io.ShareResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The settings and help screens, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    /**
     * Pops the next recorded activity intent from the application, so each call consumes one
     * intent and the following call sees the one started after it.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Changes a preference as its dialog does: the change listener first, then the stored value. */
    private static void change(Preference preference, Object value) {
        // Stores the value only when the listener accepts it, as a dialog would, so a rejected
        // value leaves the preference untouched.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            // Only two kinds are handled: text preferences take a String, and anything else is
            // cast to CheckBoxPreference with a Boolean.
            if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText((String) value);
            } else {
                ((CheckBoxPreference) preference).setChecked((Boolean) value);
            }
        }
    }

    @Test
    public void aChangedSettingShowsInItsSummaryAndReachesTheApp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds an event name, event id 5 and a password before the settings screen opens, so the
        // checks below see what opening the screen did with existing values.
        prefs.edit().putString("eventName", "Autumn Cup").putLong("event_id", 5).putString("ftpPassword", "secret").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        // Opening the screen alone leaves the stored event id unchanged.
        assertEquals(5, prefs.getLong("event_id", 0));
        // The password summary is masked, and the loop below checks that no log message contains
        // the stored password text.
        assertEquals("******", settings.findPreference("ftpPassword").getSummary());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("secret"));
        }
        Preference event = settings.findPreference("eventName");
        // Goes through the listener, so the summary update and the event-id reset below come from
        // the screen's own handling of a rename.
        change(event, "Spring Cup");
        assertEquals("Spring Cup", event.getSummary());
        assertFalse(prefs.getLong("event_id", 0) == 5);
        assertEquals("4", settings.findPreference("deduct_list_1").getSummary());
        // A fresh ShareResult reads the new name, showing the edit reached the stored preferences
        // the rest of the app uses.
        assertEquals("Spring Cup", new ShareResult(splash.getResources(), splash).getEventName());

        ((CheckBoxPreference) settings.findPreference("isSplashEnabled")).setChecked(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the splash flag off, WelcomeActivity starts SplashActivity as soon as it is set up.
        assertEquals(SplashActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpListsTheTitlesAndShowsTheChosenText() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).clickMenuItem(R.id.action_help);
        HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class, nextStarted()).setup().get();
        // The titles live in the ListFragment with id help_list; the checks expect three entries,
        // the second being the register title.
        ListView titles = ((ListFragment) help.getSupportFragmentManager().findFragmentById(R.id.help_list)).getListView();
        assertEquals(3, titles.getCount());
        assertEquals(help.getString(R.string.help_register_title), titles.getItemAtPosition(1));
        // Runs pending main-looper work before the click, so the click acts on the list as it
        // stands after setup.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 with id 1 opens the second entry, the register topic.
        titles.performItemClick(titles.getChildAt(1), 1, 1);

        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, nextStarted()).setup().get();
        assertEquals(help.getString(R.string.help_register_content),
                ((TextView) detail.findViewById(R.id.help_detail)).getText().toString());
        // The home (up) button leads back to HelpListActivity.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(HelpListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
