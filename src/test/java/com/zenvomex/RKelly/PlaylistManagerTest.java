/*
 * Exercises Audio136028_PlaylistManager the way the screen does: each helper starts it with an
 * action intent, runs the work through Host.deliver and reads the last broadcast, the stored
 * status or the JSON file in app storage. save builds a playlist with fixed values, hands it over
 * through the static setPlaylist and asks the manager to write it. stamp rewrites only the file's
 * timestamp, so tests can age a saved file without waiting. The tests cover the save and load
 * round trip, the max-age rule, a rebuild from resources, refresh progress, cancellation and error
 * reporting.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P prefixes actions ("action.") and broadcasts ("broadcast."), X prefixes extras; FILE is
     * resolved in the app's files directory.
     */
    static final String P = "com.zenvomex.RKelly.Audio136028.PlaylistManager.", X = "com.zenvomex.RKelly.PlaylistManager.extra.",
            FILE = "Audio136028_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, the max age the screen asks for.
     */
    static final long DAY = 86400000L;
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.bindAudioService(AudioService.class);
    }

    Intent intent(String action, String file) {
        // An explicit intent for the manager; a null file puts a null FILENAME extra.
        return new Intent(P + "action." + action, null, app, Audio136028_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    /** Starts the manager as the activity does and runs what follows; returns the last broadcast. */
    Intent send(Intent intent) throws Exception {
        app.startService(intent);
        Host.deliver();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last entry is the newest broadcast; with no broadcast at all, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    Intent load(long maxAge) throws Exception {
        return send(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * A null status skips the status check, for broadcasts that carry none.
     */
    static void assertBroadcast(String action, ManagerStatus status, Intent sent) {
        assertEquals(P + "broadcast." + action, sent.getAction());
        if (status != null) {
            assertEquals(status.name(), sent.getStringExtra(X + "STATUS"));
        }
    }

    /** Saves a playlist of the titles with the current track through the manager. */
    Playlist save(int current, String... titles) throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        // Non-default values throughout, so the round trip can tell read values from defaults.
        b.key = "key";
        b.sourceClass = "source";
        b.createdAtMillis = 5;
        b.startMode = Playlist.StartMode.AUTOMATIC;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.items = new ArrayList<>();
        for (String title : titles) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = title + ".mp3";
            item.title = title;
            item.type = AudioItem.Type.values()[0];
            b.items.add(item.build());
        }
        Playlist playlist = b.build();
        playlist.setCurrentIndex(current);
        // SAVE writes whatever playlist is held here.
        Audio136028_PlaylistManager.setPlaylist(playlist);
        assertBroadcast("PLAYLIST_SAVED", null, send(intent("SAVE", FILE)));
        return playlist;
    }

    JSONObject file() throws Exception {
        // Reads the whole saved file as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    void stamp(long timestamp) throws Exception {
        // Keeps every other field and replaces only the timestamp.
        Files.write(app.getFileStreamPath(FILE).toPath(), file().put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    ActivityController<Audio136028> start() throws Exception {
        ActivityController<Audio136028> controller = Robolectric.buildActivity(Audio136028.class).setup();
        // Runs the LOAD the screen started during setup.
        Host.deliver();
        return controller;
    }

    static List<String> rows(Audio136028 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Marks the activated row with "*", e.g. "C*" for the current third track.
            rows.add(((TextView) list.getChildAt(i)).getText() + (list.getChildAt(i).isActivated() ? "*" : ""));
        }
        return rows;
    }

    List<String> resourceRows() {
        List<String> rows = new ArrayList<>();
        for (String title : app.getResources().getStringArray(R.array.Audio136028_track_titles)) {
            rows.add(title);
        }
        return rows;
    }

    @Test
    public void saveWritesJsonThatLoadReadsBack() throws Exception {
        long before = System.currentTimeMillis();
        Playlist saved = save(1, "A", "B");
        JSONObject json = file();
        assertEquals("key", json.getString("key"));
        assertEquals("source", json.getString("sourceClass"));
        assertEquals("SHUFFLE", json.getString("shuffleMode"));
        assertEquals("ONE_TRACK", json.getString("repeatMode"));
        assertEquals(1, json.getInt("currentIndex"));
        assertEquals("B", json.getJSONArray("items").getJSONObject(1).getString("title"));
        // The timestamp is taken at write time, so it lies between before and now.
        assertTrue(json.getLong("timestamp") >= before && json.getLong("timestamp") <= System.currentTimeMillis());

        // Clearing the held playlist makes the loaded one come from the file.
        Audio136028_PlaylistManager.setPlaylist(null);
        assertBroadcast("PLAYLIST_LOADED", null, load(DAY));
        Playlist loaded = Audio136028_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(5, loaded.createdAtMillis);
        assertEquals(Playlist.StartMode.AUTOMATIC, loaded.startMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(ManagerStatus.FRESH, Audio136028_PlaylistManager.getStatus(app));
    }

    @Test
    public void screenLoadsSavedFileWithCurrentTrackAndSavesOnStop() throws Exception {
        save(2, "A", "B", "C");
        ActivityController<Audio136028> controller = Robolectric.buildActivity(Audio136028.class).setup();
        // Peek leaves the intent queued so deliver below still runs it.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(P + "action.LOAD", sent.getAction());
        // The default 0 would only be returned if the extra were missing.
        assertEquals(DAY, sent.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
        Host.deliver();
        assertEquals(List.of("A", "B", "C*"), rows(controller.get()));

        // Deleting the file first shows that stopping the screen writes a new one.
        assertTrue(app.getFileStreamPath(FILE).delete());
        controller.pause().stop();
        Host.deliver();
        assertEquals(2, file().getInt("currentIndex"));
    }

    @Test
    public void staleFileIsRebuiltFromResourcesAndSaved() throws Exception {
        save(0, "A");
        // One day plus one minute old: older than DAY, so the load is rejected.
        stamp(System.currentTimeMillis() - DAY - 60000);
        Audio136028 activity = start().get();
        assertEquals(resourceRows(), rows(activity));
        boolean notLoaded = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // All broadcasts are scanned because the rebuild broadcasts more after NOT_LOADED.
            notLoaded |= sent.getAction().endsWith("NOT_LOADED") && "STALE".equals(sent.getStringExtra(X + "STATUS"));
        }
        assertTrue(notLoaded);
        assertEquals(resourceRows().size(), file().getJSONArray("items").length());
        assertTrue(file().getLong("timestamp") > System.currentTimeMillis() - 60000);
        // The rebuilt playlist names the activity class as its source.
        assertEquals(Audio136028.class.getName(), Audio136028_PlaylistManager.getPlaylist().sourceClass);
    }

    @Test
    public void ageRuleAndMissingFile() throws Exception {
        save(0, "A");
        long now = System.currentTimeMillis();
        // Age DAY − 60000 ms is within DAY, so it loads; DAY + 60000 ms is stale; a max age of 0
        // loads either.
        stamp(now - DAY + 60000);
        assertBroadcast("PLAYLIST_LOADED", null, load(DAY));
        stamp(now - DAY - 60000);
        assertBroadcast("PLAYLIST_NOT_LOADED", ManagerStatus.STALE, load(DAY));
        assertBroadcast("PLAYLIST_LOADED", null, load(0));
        // A timestamp one hour in the future counts as stale under DAY, yet still loads with max
        // age 0.
        stamp(now + 3600000);
        assertBroadcast("PLAYLIST_NOT_LOADED", ManagerStatus.STALE, load(DAY));
        assertBroadcast("PLAYLIST_LOADED", null, load(0));
        assertTrue(app.getFileStreamPath(FILE).delete());
        // A missing file gives NOT_FOUND rather than an error.
        assertBroadcast("PLAYLIST_NOT_LOADED", ManagerStatus.NOT_FOUND, load(DAY));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrError() throws Exception {
        ActivityController<Audio136028> plain = start();
        // Without a saved file the menu offers no refresh item.
        assertNull(shadowOf(plain.get()).getOptionsMenu().findItem(R.id.refresh));
        plain.pause().stop().destroy();
        Host.deliver();
        assertFalse(Playlist.exists(app));

        save(0, "A");
        Audio136028 activity = start().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the expansion is pending, the action view holds an indeterminate progress bar.
        assertTrue(((ProgressBar) ((ViewGroup) refresh.getActionView()).getChildAt(0)).isIndeterminate());
        Host.deliver();
        assertNull(refresh.getActionView());
        // Once delivered, the progress view is removed and the rows come from resources.
        assertEquals(resourceRows(), rows(activity));

        activity.onOptionsItemSelected(refresh);
        // Clearing the held playlist before the expansion runs makes it fail with ERROR_EXPANDING,
        // and the progress view is still removed.
        Audio136028_PlaylistManager.setPlaylist(null);
        Host.deliver();
        assertEquals(ManagerStatus.ERROR_EXPANDING, Audio136028_PlaylistManager.getStatus(app));
        assertNull(refresh.getActionView());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        save(0, "A");
        Audio136028_PlaylistManager manager = Host.service(Audio136028_PlaylistManager.class);
        // CANCEL goes through onStartCommand, and the work through direct onHandleIntent calls, so
        // no queue decides the order.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals(ManagerStatus.CANCELLED_LOADING, Audio136028_PlaylistManager.getStatus(app));
        manager.onHandleIntent(intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio136028_track_files));
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, Audio136028_PlaylistManager.getStatus(app));
        // The two error broadcasts are checked only after the main looper has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertBroadcast("ERROR", ManagerStatus.CANCELLED_LOADING, sent.get(sent.size() - 2));
        assertBroadcast("ERROR", ManagerStatus.CANCELLED_EXPANDING, sent.get(sent.size() - 1));
    }

    @Test
    public void errorsAreBroadcastAndStored() throws Exception {
        // An empty filename fails the load with ERROR_LOADING, both broadcast and stored.
        assertBroadcast("ERROR", ManagerStatus.ERROR_LOADING, send(intent("LOAD", "")));
        assertEquals(ManagerStatus.ERROR_LOADING, Audio136028_PlaylistManager.getStatus(app));
        Audio136028_PlaylistManager.setPlaylist(null);
        // Saving with no held playlist fails with ERROR_SAVING.
        assertBroadcast("ERROR", ManagerStatus.ERROR_SAVING, send(intent("SAVE", FILE)));
        assertEquals(ManagerStatus.ERROR_SAVING, Audio136028_PlaylistManager.getStatus(app));
        // Truncated JSON with max age 0 isolates a parse failure from the age rule; it is reported
        // as NOT_LOADED carrying ERROR_LOADING.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\":1".getBytes("UTF-8"));
        assertBroadcast("PLAYLIST_NOT_LOADED", ManagerStatus.ERROR_LOADING, load(0));
    }
}
