package com.alvaza;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On handset devices, settings are presented as a single
 * list. On tablets, settings are split by category, with category headers shown
 * to the left of the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {
	
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	
	/**
	 * This is static, so the summary listener, which is static too, can write event_id through it.
	 * It holds the editor from the most recent onCreate, and the listener uses it without a null
	 * check, so onCreate must run before any change to eventName.
	 */
	private static SharedPreferences.Editor editor;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Every time settings open, the results are flagged for recalculation and the overall flag
		// is cleared. The next status request from the splash screen therefore rebuilds scores
		// before showing them.
		editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("recalculate_results", true);        
        editor.putBoolean("isOverallEnabled", false);        
		editor.commit();

        
        // On the first pass the screen may have no preferences yet, because the simple layout is
        // added later in onPostCreate. Every lookup that finds nothing returns null, and
        // bindPreferenceSummaryToValue skips null.
        initSummary(getPreferenceScreen());
    }
	
	/**
     * Initiate summary at start.
     *
     * @param screen
     */
    private void initSummary(PreferenceScreen screen) {        
    	
        bindPreferenceSummaryToValue(findPreference("eventName"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_1"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_2"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_3"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_4"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_5"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_6"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_7"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_8"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_9"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_10"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_11"));
        bindPreferenceSummaryToValue(findPreference("deduct_list_12"));
        
        bindPreferenceSummaryToValue(findPreference("smsNumber"));
        bindPreferenceSummaryToValue(findPreference("email"));
        
        bindPreferenceSummaryToValue(findPreference("ftpServer"));
        bindPreferenceSummaryToValue(findPreference("ftpPort"));
        bindPreferenceSummaryToValue(findPreference("ftpUser"));
        bindPreferenceSummaryToValue(findPreference("ftpPassword"));
        bindPreferenceSummaryToValue(findPreference("ftpDirectory"));
        bindPreferenceSummaryToValue(findPreference("ftpFilename"));
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This must run before removeUnavailableFeatures. Otherwise the email and smsNumber
        // entries would not exist yet in the simple layout and would not be removed.
        setupSimplePreferencesScreen();
        removeUnavailableFeatures(getPreferenceScreen());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // This only accepts the three nested fragment classes listed in ALLOWED_FRAGMENT_NAMES.
        // Any new fragment must be added there or it will be refused.
        return Arrays.asList(ALLOWED_FRAGMENT_NAMES).contains(fragmentName);
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add general preferences.
        addPreferencesFromResource(R.xml.pref_general);

        // Add category preferences, and a corresponding header.
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_categories);

        // Add 'Data and sync' preferences, and a corresponding header.
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_data_sync);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_data_sync);
        
        // This second pass is the one that binds summaries in the simple layout, since only now
        // are the preferences present on the screen.
        initSummary(getPreferenceScreen());
        
    }
    
    /**
     * Removes features which are not available on this device.
     *
     * @param screen
     */
    public void removeUnavailableFeatures(PreferenceScreen screen) {
        if (screen != null) {
            // Without mounted external storage, the email entry is hidden.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Preference email = findPreference("email");
                if (email != null)
                    screen.removePreference(email);
            }

            PackageManager pm = screen.getContext().getPackageManager();

            // On devices without telephony, the SMS number entry is hidden.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Preference smsNumber = findPreference("smsNumber");
                if (smsNumber != null)
                    screen.removePreference(smsNumber);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens on API 11 or later. This matches the
        // condition under which onBuildHeaders loads headers.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The masked size class is an ordered constant, so >= XLARGE also accepts any larger size
        // class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if device doesn't have newer APIs like {@link PreferenceFragment},
     * or the device doesn't have an extra-large screen. In these cases, a
     * single-pane "simplified" settings UI should be shown.
     */
    private static boolean isSimplePreferences(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored value is not among the entry values.
                // In that case the summary is set to null, which clears it.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                        ? listPreference.getEntries()[index]
                        : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            
            // Updates event ID every time event name changes
    		if ("eventName".equalsIgnoreCase(preference.getKey())
    				&& !stringValue.equals(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("eventName", ""))) {
    			// A changed event name gives the event a new ID taken from the current time in
    			// milliseconds. The initial summary binding passes the stored name, so merely
    			// opening the settings keeps event_id.
    			editor.putLong("event_id", System.currentTimeMillis());
    			editor.commit();
    		}    		
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
    	// findPreference returns null for keys that are not on the current screen, so binding
    	// silently does nothing for them.
    	if (preference != null) {

	        try {    	
	            // Set the listener to watch for value changes.
	            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
	            // Concatenating with "" turns a null key into the text "null", so the indexOf and
	            // equalsIgnoreCase checks below cannot throw on it.
	            String key = "" + preference.getKey();
	            
	            // Trigger the listener immediately with the preference's
	            // current value.
	            String text = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
	            
	            // An empty deduct_list_N falls back to the string resource named
	            // pref_deduct_list_N. If that resource is missing, the lookup returns 0, getString
	            // throws, and the catch below logs the failure.
	            if (key.indexOf("deduct_list") > -1 && "".equals(text)) {
	            	text = preference.getContext().getString(
		            		preference.getContext().getResources().getIdentifier(
		            				"pref_" + preference.getKey(), "string", preference.getContext().getPackageName())
		            		);
	            	Log.d(SettingsActivity.class.getSimpleName(), "Key def: " + text);
		            
	            }
	            
	            // Mask the password in the summary
	            if (key.equalsIgnoreCase("ftpPassword")) {
	            	// Only the summary is masked, and the stored value is unchanged. For example,
	            	// a 6-character password is shown as "******".
	            	text = StringUtils.repeat("*", text.length());
	            }
	            Log.d(SettingsActivity.class.getSimpleName(), "Pref " + key + ": " + text);
	            
	            // The listener is called directly with the shared-preference string. getString
	            // throws if the stored value is not a String, and the catch below logs that case.
	            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, text);
	        } catch (Exception e) {
	            Log.e(SettingsActivity.class.getSimpleName(), "Error: " + e.getMessage() + " " + preference.getKey());
	        }
    	}
    }

    /**
     * Fragments that may be loaded by this activity; stops fragment injection
     * by malicious applications.
     */
    private static final String[] ALLOWED_FRAGMENT_NAMES = { 
        GeneralPreferenceFragment.class.getName(), 
        CategoriesPreferenceFragment.class.getName(),
        DataSyncPreferenceFragment.class.getName() 
    };

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }
    


    /**
     * This fragment shows category preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CategoriesPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_categories);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference("pref_deduct"));
        }
    }


    /**
     * This fragment shows data and sync preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
        }
    }
}
