/*
 * Settings screen for podcasts: it hosts PodcastPreferencesFragment under a toolbar with an up
 * button. getDefaultPlayMode lets other code read the chosen default play mode without opening the
 * screen.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
        extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE as a PlayerType name and falls back to STREAM; a stored string that
     * is not a PlayerType name makes valueOf throw.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // get this from shared preferences for default value
        PlayerType defaultPlayMode = PlayerType.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            defaultPlayMode = PlayerType.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return defaultPlayMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace leaves one fragment in the container even when a recreated activity restores its
        // old one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }

    } // onCreate()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // AdManager is told on every stop of this screen.
        AdManager.onActivityStopped(this);
    }


}
