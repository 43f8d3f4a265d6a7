/*
 * Checks that the launcher screen, once a real AudioService is bound through Host, shows one text
 * row per entry of the track titles array, in array order, and that its action bar carries the
 * activity title string.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsOneRowPerTrack() {
        Host.bindAudioService(AudioService.class);
        Audio136028 activity = Robolectric.buildActivity(Audio136028.class).setup().get();
        // Runs whatever the setup posted to the main looper, so the rows counted below exist.
        shadowOf(Looper.getMainLooper()).idle();

        String[] titles = activity.getResources().getStringArray(R.array.Audio136028_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(activity.getString(R.string.Audio136028_activity_title), activity.getActionBar().getTitle().toString());
    }
}
