/*
 * Inflates the preference hierarchy from R.xml.prefs after the framework's own creation step;
 * PreferenceActivity itself stores each edited value.
 */
package de.torlerel.stoppUhr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: anzDeci, timeTxtSize and roundTxtSize in the default shared preferences, which
 * StoppUhrActivity reads and listens to.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
