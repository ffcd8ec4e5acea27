/*
 * Drives the player screen and its AudioService under Robolectric, then checks what the screen
 * shows and what the service reports after row taps, button clicks, seeks, menu choices and
 * simulated time. Before the activity is built, setUp registers a known duration with
 * ShadowMediaPlayer for every source that a test prepares, and it calls TestServices.bind. After
 * each action, runStartedServices delivers the service intents that the screen queued, so the
 * asserts see the service's state once it has run the command. idle moves the main looper's clock
 * forward, which advances playback and also fires the screen's timed updates, such as the blink
 * while paused. Rows are read only after the RecyclerView is laid out at a fixed size, because its
 * children exist only then.
 */
package com.ixlerel.dev28802.app918679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The shipped list as the screen shows it: Welcome and Second track (assets, 10 s and 20 s), Live
 * radio (stream), Interview (remote file, 30 s); the podcast feed row is dropped offline.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both are the only sources given as URLs here. INTERVIEW gets a 30 s media info in setUp,
     * while LIVE gets none except the exception added in the failure test.
     */
    private static final String LIVE = "http://radio.example.com:8000/live";
    private static final String INTERVIEW = "http://media.example.com/audio/interview.mp3";

    /**
     * The activity under test, built anew by every setUp.
     */
    private Audioplayer_1600108600_c9a3270a8f screen;

    @Before
    public void setUp() throws Exception {
        // An asset's descriptor is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations are in milliseconds, so 10000 appears as 0:10 in time_total once the track is
        // prepared.
        addAsset("welcome.ogg", 10000);
        addAsset("second_track.ogg", 20000);
        // In MediaInfo(30000, 0), 30000 is the track length, and the 0 preparation delay lets
        // prepare finish without any clock time passing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTERVIEW), new ShadowMediaPlayer.MediaInfo(30000, 0));
        TestServices.bind();
        // setup() runs the activity through create, start and resume, and the started services are
        // then run so the launch's own requests are answered before any test acts.
        screen = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        TestServices.runStartedServices();
    }

    /**
     * Opens the asset under the playlist_1 folder and registers its duration under the same
     * descriptor, offset and length that the player builds its data source from. With the
     * transform from setUp the key becomes "asset@" plus the offset, so two assets in one package
     * do not collide.
     */
    private static void addAsset(String name, int duration) throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audioplayer_1600108600_c9a3270a8f/playlist_1/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Calls the activity's onClick directly, with no touch event, and then runs what that click
     * started.
     */
    private void click(int id) throws Exception {
        screen.onClick(screen.findViewById(id));
        TestServices.runStartedServices();
    }

    /**
     * Measuring and laying out at 480x800 creates the child views, and without this getChildAt
     * returns null. The child index matches the row position only while the list is not scrolled.
     */
    private void tapRow(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performClick();
        TestServices.runStartedServices();
    }

    /**
     * The main looper is paused under Robolectric, so only this advance runs the callbacks that
     * fall due within millis.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Returns the index of the first activated child, or -1 when no row is marked current.
     */
    private int currentRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void rowTapPlaysAndPauseBlinksUntilResumed() throws Exception {
        tapRow(0);
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, TestServices.audio.getPlaylist().playerState);
        assertFalse(TestServices.audio.isStreaming());
        assertEquals(0, currentRow());

        // The pause comes 3 s into Welcome. While paused, time_current starts hidden and toggles
        // every 500 ms: hidden at 0, shown at 500, hidden again at 1000.
        idle(3000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        // Play resumes the paused track where it was.
        click(R.id.play);
        assertTrue(TestServices.audio.isPlaying());
        // Resuming shows the position saved at the pause, 3000 ms, as 0:03, and the blink stops,
        // so the view stays visible 500 ms later.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheCurrentRow() throws Exception {
        tapRow(0);
        // Next moves from row 0 to row 1, and prev comes back. The checks read both the row
        // highlight and the service's now-playing text.
        click(R.id.next);
        assertEquals(1, currentRow());
        assertEquals("Second track", text(R.id.track_title));
        assertEquals("0:20", text(R.id.time_total));
        click(R.id.prev);
        assertEquals(0, currentRow());
        assertEquals("Welcome", TestServices.audio.getNowPlayingText());
        assertTrue(TestServices.audio.isPlaying());
    }

    @Test
    public void seekBarAndRewindMoveThePosition() throws Exception {
        tapRow(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true and a progress of 12000. Progress is in
        // milliseconds, so the position becomes 12000 and reads 0:12 once the looper has run the
        // posted update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, TestServices.audio.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        // A RoboMenuItem lets onContextItemSelected run with no real context menu, and only its id
        // and group are set.
        RoboMenuItem rewind = new RoboMenuItem(1);
        rewind.setGroupId(18);
        screen.onContextItemSelected(rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestServices.audio.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        // Under single repeat, when the 10 s of Welcome run out, row 0 stays current and plays
        // again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(0);
        idle(10000);
        assertEquals(0, currentRow());
        assertTrue(TestServices.audio.isPlaying());

        // The last row wraps to the first only under ALL_TRACKS; with repeat off it stops.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Row 3 is Interview, a remote file the service reports as streaming. When its 30 s run
        // out, ALL_TRACKS wraps to row 0.
        tapRow(3);
        assertTrue(TestServices.audio.isStreaming());
        idle(30000);
        assertEquals(0, currentRow());
        assertEquals("Welcome", text(R.id.track_title));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // With repeat off, the same end leaves the service Stopped, brings back the play button
        // and keeps row 3 marked.
        tapRow(3);
        idle(30000);
        assertEquals(AudioService.PlayerState.Stopped, TestServices.audio.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(3, currentRow());
    }

    @Test
    public void remoteFileResumesFromItsCacheRecordAndKeepsThePausedPosition() throws Exception {
        // Seeding the cache record at 7000 ms makes the tap start Interview at 0:07.
        TestServices.cache.setPlaybackPosition(INTERVIEW, 7000);
        tapRow(3);
        assertEquals("0:07", text(R.id.time_current));
        idle(2000);
        // After 2 s more the pause shows 0:09, and the same position is written back to the cache
        // record.
        click(R.id.pause);
        assertEquals("0:09", text(R.id.time_current));
        assertEquals(TestServices.audio.getCurrentPosition(), TestServices.cache.getCacheItem(INTERVIEW).playbackPosition);
        // A finished track starts over next time.
        click(R.id.play);
        // 21 s is the rest of the 30 s track from 0:09, so the track reaches its end, and the
        // stored position then reads 0.
        idle(21000);
        assertEquals(0, TestServices.cache.getCacheItem(INTERVIEW).playbackPosition);
    }

    @Test
    public void failedTrackShowsTheErrorAsTitle() throws Exception {
        // Preparing LIVE throws, so the title shows the error text for the Live radio row,
        // errorCount rises to 1 and no track is kept.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("offline"));
        tapRow(2);
        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(1, TestServices.audio.errorCount);
        assertFalse(TestServices.audio.hasTrack());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The screen saved its list after expanding it; the service has since lost it.
        TestServices.audio.setPlaylist(null);
        // The load request for the saved file is wrapped in a PendingIntent that the service can
        // fire itself. The play request names the screen's class as the playlist id and track 3.
        Intent load = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.createLoadIntent(screen, "Audioplayer_1600108600_c9a3270a8f_playlist.json");
        Intent play = new Intent(TestServices.audio.getActionPlay(), null, screen, AudioService.class)
                .putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_ID", Audioplayer_1600108600_c9a3270a8f.class.getName())
                .putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE))
                .putExtra("com.ixlerel.dev28802.app918679.extra.TITLE", "Interview")
                .putExtra("com.ixlerel.dev28802.app918679.extra.TRACK_INDEX", 3);
        // onStartCommand is called directly. runStartedServices then runs the playlist manager's
        // load started through the PendingIntent and whatever follows it, so the play ends on the
        // loaded list.
        TestServices.audio.onStartCommand(play, 0, 1);
        TestServices.runStartedServices();
        assertEquals("Interview", TestServices.audio.getNowPlayingText());
        assertEquals(Audioplayer_1600108600_c9a3270a8f.class.getName(), TestServices.audio.getPlaylist().id);
        assertTrue(TestServices.audio.isPlaying());
    }
}
