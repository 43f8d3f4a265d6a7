/*
 * Checks the preferences screen: its action bar title and up option, the single play-mode row's
 * title and summary, and the choice dialog opened by tapping that row. Cancelling keeps Stream,
 * picking the second item stores Download, and the up item finishes the activity. The second test
 * shows the summary following a preference written outside the dialog.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private PodcastPreferences start() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs posted work so the fragment's list and its row exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The play-mode row: the fragment's list holds one row of title and summary. */
    private static ViewGroup row(PodcastPreferences activity) {
        ViewGroup content = activity.findViewById(R.id.podcast_pref_content);
        // The content's first child is the list, whose first child is the row; its child 0 holds
        // the title and child 1 the summary.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String summary(PodcastPreferences activity) {
        return ((TextView) row(activity).getChildAt(1)).getText().toString();
    }

    private static AlertDialog tap(PodcastPreferences activity) {
        row(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the tap opened is the most recent one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void choosingAnotherModeStoresItCancelKeepsItUpCloses() {
        PodcastPreferences activity = start();
        ActionBar bar = activity.getActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(activity.getString(R.string.pref_default_play_mode_title),
                ((TextView) row(activity).getChildAt(0)).getText().toString());
        // With nothing stored yet, the summary shows Stream.
        assertEquals("Stream", summary(activity));

        AlertDialog dialog = tap(activity);
        // The negative button closes the dialog without changing the stored mode.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Stream", summary(activity));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        dialog = tap(activity);
        // Two choices; item 1 is Download.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Download", summary(activity));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // The home item acts as up and finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void summaryFollowsAChangeMadeOutsideTheDialog() {
        PodcastPreferences activity = start();
        // Written under the DEFAULT_PLAY_MODE key with commit, without opening the dialog; the
        // summary must update on its own.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", summary(activity));
    }
}
