/*
 * Tests the playlist screen Audio136028 under Robolectric: a row's long-press menu, Track info for
 * an asset and for a stream, Share, SetRingtoneService and MetadataFetchTask.parse. open builds
 * the fixture in order before the activity is set up: a loopback HTTP server whose /7.html serves
 * body, a saved two-item playlist, the paused AsyncTask executor and the audio service binding.
 * AsyncTasks the screen starts wait in tasks until a test calls runAll, so a test can cancel or
 * recreate the activity while a fetch is pending. stop shuts the server after each test.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every AsyncTask started after open overrides the executor; none runs until runAll,
     * which returns how many it ran.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; tests
     * that fetch /7.html set it first.
     */
    private volatile String body;
    private String stream;
    private ActivityController<Audio136028> controller;
    private Audio136028 screen;

    @After
    public void stop() {
        // Null in tests that never call open, such as the ringtone and parse tests.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The screen showing a saved playlist: tone1.wav as "Low tone", then a stream on a loopback server. */
    private void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /7.html returns body; any other path, the stream's /live included, gets an
            // empty 200 response.
            byte[] b = x.getRequestURI().getPath().equals("/7.html") ? body.getBytes("UTF-8") : new byte[0];
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Playlist.Builder list = new Playlist.Builder(app);
        // The asset has no year, so item leaves its album and artist null; the stream's year 1999
        // gives it Album and Artist.
        list.items = Arrays.asList(item("tone1.wav", "Low tone", "A low sine tone.", null, AudioItem.Type.ASSET),
                item(stream, "Radio", "Live", "1999", AudioItem.Type.STREAM));
        // Written before the activity is built, so the screen finds this playlist when it loads
        // its saved one; mode 0 is MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio136028_playlist.json", 0))) {
            new Playlist.PlaylistFile(list.build()).write(out);
        }
        // Must precede setup so tasks the activity starts go to tasks rather than running on their
        // own.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Host.bindAudioService(AudioService.class);
        controller = Robolectric.buildActivity(Audio136028.class).setup();
        screen = controller.get();
        Host.deliver();
    }

    private static AudioItem item(String file, String title, String description, String year, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.file = file;
        b.title = title;
        b.description = description;
        b.album = year != null ? "Album" : null;
        b.artist = year != null ? "Artist" : null;
        b.year = year;
        b.type = type;
        return b.build();
    }

    /** Long-presses the row and returns its context menu. */
    private ShadowAlertDialog menu(int row) {
        // getChildAt counts attached rows, so row equals the playlist position only while the list
        // is scrolled to the top.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick is true only if a listener handled the press.
        assertTrue(list.getChildAt(row).performLongClick());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Chooses Track info (0) or Share (1) from the row's menu; for Track info, the dialog shown once its task ran. */
    private Dialog choose(int row, int entry) {
        menu(row).clickOnItem(entry);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Track info first shows progress dialog 3 and queues exactly one task; running it removes
        // dialog 3 and shows dialog 2, the info dialog.
        if (entry == 0) {
            assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
            assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
            assertEquals(1, tasks.runAll());
            idle();
            // Robolectric's removeDialog forgets the dialog without dismissing it
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        }
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null when the field is not visible, so assertNull means the dialog hid that view.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void longPressShowsTitleTrackInfoAndShare() throws Exception {
        open();
        ShadowAlertDialog menu = menu(0);
        assertEquals("Low tone", menu.getTitle().toString());
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getAdapter().getItem(1).toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception {
        open();
        Dialog info = choose(0, 0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("A low sine tone.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // recreated during the fetch, while the saved playlist loads again
        menu(0).clickOnItem(0);
        idle();
        // recreate destroys the activity and builds a new one while the fetch task is still
        // queued.
        screen = controller.recreate().get();
        screen.showDialog(3); // Android restores the progress dialog here; Robolectric's activity does not
        tasks.runAll();
        idle();
        // The info still appears, as the latest dialog, once the queued task runs after
        // recreation.
        assertEquals("Low tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatus() throws Exception {
        open();
        // Fields in order: 5 listeners, 1 online, 9 peak, 100 maximum, 7 unique, 128 kbps, then
        // the song title, which keeps its comma.
        body = "<html><body>5,1,9,100,7,128,Song, A</body></html>";
        Dialog info = choose(1, 0);
        assertEquals("Radio\n\nSong, A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBit rate: 128 kbps",
                text(info, R.id.shoutcast_text));

        // cancelling the progress dialog cancels the task: no info follows
        menu(1).clickOnItem(0);
        idle();
        // Cancels the progress dialog while the task is still queued.
        ShadowDialog.getLatestDialog().cancel();
        tasks.runAll();
        idle();
        // Dialog 3 stays the last shown: the cancelled task never brought up info dialog 2.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusLineShowsTitleAndDescription() throws Exception {
        open();
        // No status line in the page, so the dialog falls back to the item's title and description
        // and hides the server status.
        body = "<html>no status</html>";
        Dialog info = choose(1, 0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheTrackDescription() throws Exception {
        open();
        choose(1, 1);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Format traced: title Radio, album Album, artist Artist, year 1999, then the stream URL.
        assertEquals("Listening to Radio (Album, Artist, 1999) " + stream, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Intent ringtone(String file) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item(file, "Tone", null, null, AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws Exception {
        app.startService(ringtone("tone1.wav"));
        // Names an asset that does not exist, to draw the error broadcast.
        app.startService(ringtone("missing.wav"));
        Host.deliver();

        byte[] tone = app.getAssets().open("tone1.wav").readAllBytes();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(tone, app.getContentResolver().openInputStream(sound).readAllBytes());
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The stored file lies under the external Ringtones directory and is flagged as a
            // ringtone.
            assertTrue(row.getString(0).startsWith(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES) + "/"));
            assertEquals(1, row.getInt(1));
        }
        // Broadcasts come in request order: success for tone1.wav, then the error for missing.wav.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(SetRingtoneService.ACTION_ERROR, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void parseReadsOnlyTheStatusLine() {
        // The second field 0 is online, and the trailing newline and closing tags stay out of the
        // title.
        StreamMetadata m = MetadataFetchTask.parse("<html><body>5,0,9,100,7,128,Song, A\n</body></html>");
        assertEquals(Arrays.asList(5, 0, 9, 100, 7, 128), Arrays.asList(m.currentListeners, m.online,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertEquals("Song, A", m.getStreamTitle());
        // A bare line of six numbers and a line whose bit rate is not a number both give null.
        assertNull(MetadataFetchTask.parse("5,1,9,100,7,128"));
        assertNull(MetadataFetchTask.parse("5,1,9,100,7,high,Song"));
    }
}
