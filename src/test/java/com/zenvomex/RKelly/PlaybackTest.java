/*
 * Drives the Audio136028 player screen against a real AudioService bound through Host, and also
 * starts SoundboardService directly. setUp builds both and stores them in the service and a
 * fields. Each test then acts through click, menu or send and checks controls, rows,
 * notifications, toasts, stored preferences and what happens at track end. The click and menu
 * helpers each perform the action, hand any started intents to their services through
 * Host.deliver, and advance the main looper by 100 ms. The looper clock moves only when a test
 * idles it, so every playback position and blink state follows from the milliseconds idled.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen driving a bound AudioService, and SoundboardService's own actions; every track lasts 5 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The bound service; tests read its state directly and some set modes or a playlist on it.
     */
    private AudioService service;
    private Audio136028 a;

    @Before
    public void setUp() {
        // The two MediaInfo arguments are a 5000 ms duration and a 100 ms preparation delay; they
        // are set before anything is built, so every source opened later reports them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        service = Host.bindAudioService(AudioService.class);
        a = Robolectric.buildActivity(Audio136028.class).setup().get();
        // Zero advances no time; it only runs tasks that are already due.
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the scheduler clock and runs the tasks that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int i) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(i);
    }

    /**
     * The 100 ms idle matches the preparation delay set in setUp, so a track the click started has
     * finished preparing before the caller checks it.
     */
    private void click(View v) throws Exception {
        v.performClick();
        Host.deliver();
        idle(100);
    }

    private void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        Host.deliver();
        idle(100);
    }

    /**
     * Returns the content title of the notification currently posted under the given id.
     */
    private String notice(int id) {
        ShadowNotification n = shadowOf(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(id));
        return n.getContentTitle().toString();
    }

    /**
     * Builds the expected notification title, e.g. the title, a space, then the localized playing
     * word in parentheses.
     */
    private String playing(String title) {
        return title + " (" + a.getString(R.string.audio_notification_playing) + ")";
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        // Row 1 is the second track, Middle tone.
        click(row(1));
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Middle tone", text(R.id.track_title));
        // Playback began when preparation ended inside click's 100 ms, so one more second puts the
        // position near 1000 ms, shown as 0:01, against a 5000 ms total shown as 0:05.
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(view(R.id.seekbar).isEnabled());
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        // The player screen's notification uses id 3.
        assertEquals(playing("Middle tone"), notice(3));
    }

    @Test
    public void transportControls() throws Exception {
        click(row(1));
        click(view(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        View time = view(R.id.time_current);
        // While paused, the current time blinks: it is checked at three half-second steps and
        // alternates between hidden and shown.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(view(R.id.play));
        assertTrue(service.isPlaying());
        // Resuming shows the time again regardless of where the blink stood.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(view(R.id.next));
        assertEquals("High tone", text(R.id.track_title));
        click(view(R.id.prev));
        click(view(R.id.prev));
        // Next went from Middle to High; two steps back from index 2 reach index 0, Low tone.
        assertEquals("Low tone", text(R.id.track_title));
        assertTrue(row(0).isSelected());

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) to seek to 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        // No time passes, so the position reads exactly 3000 and shows as 0:03.
        idle(0);
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
        // Stopping also removes notification 3.
        assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(3));

        // Another list is the service's: next and previous only move the selection here.
        service.setPlaylist(new Playlist.Builder(a).build());
        click(view(R.id.next));
        assertTrue(row(1).isActivated());
        // From row 1, two steps back pass row 0 and wrap to row 2, the last row, while the service
        // stays stopped.
        click(view(R.id.prev));
        click(view(R.id.prev));
        assertTrue(row(2).isActivated());
        assertTrue(service.isStopped());
    }

    /**
     * Clicks the view and expects the given text on the most recent toast.
     */
    private void toast(int id, String text) throws Exception {
        click(view(id));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String pref(String key) {
        // Mode 0 is private mode; a missing key yields null.
        return a.getSharedPreferences("com.zenvomex.RKelly.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuSetTheModes() throws Exception {
        // Each click on the repeat indicator moves one step, OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF, shows a toast and stores the mode under REPEAT_MODE.
        toast(R.id.indicator_repeat, "Repeating the current track");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        toast(R.id.indicator_repeat, "Repeating all tracks");
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        toast(R.id.indicator_repeat, "Repeat is off");
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        toast(R.id.indicator_shuffle, "Shuffle is on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on builds an order with one entry per track, three here.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
        toast(R.id.indicator_shuffle, "Shuffle is off");
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The menu items set a mode directly, without cycling, and store it under the same keys as
        // the indicators do.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    /** Plays row from, lets it complete and returns the index the service went on with, or -1 once stopped. */
    private int complete(int from) throws Exception {
        click(row(from));
        // The click's 100 ms prepares the track and 5000 ms plays it to the end; the extra 100 ms
        // lets any following track finish preparing, so isPlaying tells whether playback went on.
        idle(5000);
        idle(100);
        return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
    }

    @Test
    public void completedTrackMovesOnAsTheModesSay() throws Exception {
        // Repeat off: track 1 moves to 2, but track 2 is last, so playback stops and the title
        // clears.
        assertEquals(2, complete(1));
        assertEquals(-1, complete(2));
        assertEquals("", text(R.id.track_title));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays track 2; ALL_TRACKS wraps from 2 to 0.
        assertEquals(2, complete(2));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, complete(2));
        assertEquals("Low tone", text(R.id.track_title));
        Playlist list = service.getPlaylist();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        // With the order 2, 0, 1 and repeat ALL_TRACKS, track 0 is followed by 1, and 1, last in
        // that order, wraps to 2; with repeat off, 1 ends playback instead.
        assertEquals(1, complete(0));
        assertEquals(2, complete(1));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(-1, complete(1));
    }

    @Test
    public void shareAndGoToCurrentTrack() throws Exception {
        click(row(1));
        menu(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to " followed by the current title.
        assertEquals("Listening to Middle tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls onStartCommand directly, with the action name appended to the soundboard prefix, then
     * idles 100 ms to cover preparation.
     */
    private void send(SoundboardService s, String action, Intent intent) {
        s.onStartCommand(intent.setAction("com.zenvomex.RKelly.soundboard.action." + action), 0, 1);
        idle(100);
    }

    private void send(SoundboardService s, String action) {
        send(s, action, new Intent());
    }

    @Test
    public void soundboardServiceActions() throws Exception {
        // A second service, separate from the bound AudioService, given the same Playlist object.
        SoundboardService s = Host.service(SoundboardService.class);
        s.setPlaylist(service.getPlaylist());
        send(s, "PLAY", new Intent().putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", 1));
        assertTrue(s.isPlaying());
        // The soundboard's notification uses id 1.
        assertEquals(playing("Middle tone"), notice(1));
        idle(2000);
        send(s, "PLAY_IF_PAUSED");
        // While already playing, PLAY_IF_PAUSED leaves the position alone, so it is still at least
        // the 2000 ms idled.
        assertTrue(s.getPosition() >= 2000);
        send(s, "PLAY", new Intent().putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", 1));
        // PLAY of the same index restarts from the beginning, so the position falls below 1000 ms.
        assertTrue(s.getPosition() < 1000);
        idle(5000);
        send(s, "PLAY", new Intent().putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", 1));
        // After 5000 ms the track has ended; PLAY must start the underlying player again.
        assertTrue(shadowOf(s.playerWrapper.player).isReallyPlaying());
        send(s, "PAUSE");
        assertTrue(s.isPaused());
        send(s, "PAUSE_IF_PLAYING");
        // PAUSE_IF_PLAYING does nothing when already paused.
        assertTrue(s.isPaused());
        send(s, "PLAY_IF_PAUSED");
        assertTrue(s.isPlaying());
        send(s, "PAUSE_IF_PLAYING");
        assertTrue(s.isPaused());
        send(s, "SKIP");
        assertEquals("High tone", s.getTrackTitle());
        send(s, "REWIND");
        assertEquals("Middle tone", s.getTitle());
        assertTrue(s.isPlaying());
        send(s, "STOP");
        assertTrue(s.isStopped());
        assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1));
        // URL plays the intent's data URI; pausing and resuming keeps that item instead of
        // returning to the playlist.
        send(s, "URL", new Intent().setData(Uri.parse("http://127.0.0.1/a.mp3")));
        assertEquals("http://127.0.0.1/a.mp3", s.getCurrentItem().file);
        assertTrue(s.isPlaying());
        send(s, "PAUSE_IF_PLAYING");
        send(s, "PLAY_IF_PAUSED");
        assertEquals("http://127.0.0.1/a.mp3", s.getCurrentItem().file);
        assertTrue(s.isPlaying());

        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // Arguments are the offset in ms, then what and extra: the error fires 1 ms into playback
        // of this source only.
        bad.scheduleErrorAtOffset(1, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/b.mp3"), bad);
        send(s, "URL", new Intent().setData(Uri.parse("http://127.0.0.1/b.mp3")));
        assertTrue(s.isStopped());
        // Failure stops playback and posts notification id 2 naming the URL.
        assertEquals("Unable to play http://127.0.0.1/b.mp3", notice(2));
    }

    @Test
    public void harmlessMistakes() throws Exception {
        // Only indices 0 to 2 exist, so index 3 leaves the service stopped.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", 3), 0, 1);
        idle(100);
        assertTrue(service.isStopped());
        // Every file-descriptor source now maps to the data source "asset", which throws
        // IOException when set, so opening row 0 fails.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException());
        click(row(0));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Low tone", text(R.id.track_title));
        // Failure shows the same text in the title view and in notification 4.
        assertEquals("Unable to play Low tone", notice(4));
    }
}
