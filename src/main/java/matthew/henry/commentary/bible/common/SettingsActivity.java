/*
 * Opens the settings screen: sets its title, turns on the Up arrow when an action bar exists, and
 * shows a SettingsFragment over the whole content area.
 */
package matthew.henry.commentary.bible.common;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.guide.SettingsFragment;
import base.BaseActivity;
import matthew.henry.commentary.bible.R;

/**
 * Hosts the preference screen; the fragment handles Up.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start; after a recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
