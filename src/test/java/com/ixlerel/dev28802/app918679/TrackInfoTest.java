/*
 * Exercises the track-info context action on the shipped playlist, with the stream row pointed at
 * a local HTTP server. For an asset track, tags come from the shadowed MediaMetadataRetriever; for
 * the live stream, a status page is fetched and parsed. An unusable page is remembered and never
 * fetched again, and cancelling the progress dialog drops the lookup. AsyncTask work goes to a
 * paused executor, so each test chooses when the background step runs between idles of the main
 * looper.
 */
package com.ixlerel.dev28802.app918679;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row indexes in the shipped playlist: 0 is an asset track, 2 the live stream, and 3 a remote
     * file with no tags.
     */
    private static final int ASSET = 0, UNTAGGED_FILE = 3, STREAM = 2;
    /**
     * Holds AsyncTask work until runAll, so the main-looper steps before and after the lookup can
     * be observed.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Counts requests to the server; the tests use it to show a remembered bad page is not fetched
     * again and a cancelled lookup never fetches.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile String page;
    /**
     * Written by the handler thread and read by the test thread.
     */
    private volatile String path;
    private HttpServer server;
    private Audioplayer_1600108600_c9a3270a8f activity;
    private String streamUrl;

    @Before
    public void setUp() throws Exception {
        // Must be set before the activity is built, or its tasks would run on the real executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An empty page is answered with 500 and no body (length -1); any other page with 200 and
        // its UTF-8 bytes. The request path is recorded for checking.
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            path = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page.isEmpty() ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

        TestServices.bind();
        activity = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        // The shipped rows, handed over as the playlist manager does once it has loaded them.
        Playlist.Builder builder = new Playlist.Builder(activity).loadTracks(activity,
                R.array.Audioplayer_1600108600_c9a3270a8f_track_files, R.array.Audioplayer_1600108600_c9a3270a8f_track_titles,
                R.array.Audioplayer_1600108600_c9a3270a8f_track_descriptions, R.array.Audioplayer_1600108600_c9a3270a8f_track_types);
        // The name and id tie the playlist to this screen and its asset folder.
        builder.name = "Audioplayer_1600108600_c9a3270a8f/playlist_1";
        builder.id = Audioplayer_1600108600_c9a3270a8f.class.getName();
        Playlist playlist = builder.build();
        // Repoints the stream row at the local server, so the status-page lookup reaches the
        // handler above.
        playlist.items.get(STREAM).uri = streamUrl;
        // Publishes the playlist and sends the loaded broadcast, then idles so the screen takes
        // the rows before any test picks one.
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(playlist);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Resets DataSource so the transform and metadata registered by one test don't leak into
        // the next.
        server.stop(0);
        DataSource.reset();
    }

    /** Picks "track info" on a row, runs the lookup and returns the dialog that then shows. */
    private Dialog showInfo(int row) {
        // Group 6 is the track-info action. The first idle lets the screen queue its lookup,
        // runAll does the background work, and the second idle runs the result step that shows the
        // info dialog.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The shadowed retriever keys metadata by data source. Mapping a file descriptor to
        // "asset@" plus its start offset lets tags registered for the welcome asset be found when
        // the screen hands over that asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd("Audioplayer_1600108600_c9a3270a8f/playlist_1/welcome.ogg").getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        Dialog dialog = showInfo(ASSET);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Welcome", text(dialog, R.id.title_text).getText().toString());
        assertEquals("The Band", text(dialog, R.id.artist_text).getText().toString());
        assertEquals("First Album", text(dialog, R.id.album_text).getText().toString());
        assertEquals("1999", text(dialog, R.id.year_text).getText().toString());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // A status body of comma-separated fields. The expected text takes 12 listeners, 40 peak,
        // 100 max, 9 unique and 128 kbps from them, and the song title keeps everything after the
        // sixth comma, including its own comma.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        Dialog dialog = showInfo(STREAM);
        String lb = System.lineSeparator();
        // The screen fetches /7.html on the stream's host, not the stream path /live.
        assertEquals("/7.html", path);
        assertEquals("Live radio" + lb + lb + "Artist - Song, live", text(dialog, R.id.title_text).getText().toString());
        assertEquals("Server is online" + lb + "Listeners: 12 (9 unique)" + lb + "Peak listeners: 40" + lb
                + "Max listeners: 100" + lb + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text).getText().toString());
        // A page that parses leaves nothing remembered as bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void badPageIsRememberedAndNotFetchedAgain() {
        // A page without the status fields still opens the dialog with just the title, hides the
        // status view and remembers the stream URL. Asking again must show a dialog without a
        // second request.
        page = "<html><body>Not a status page</body></html>";
        Dialog dialog = showInfo(STREAM);
        assertEquals("Live radio", text(dialog, R.id.title_text).getText().toString());
        assertEquals(View.GONE, text(dialog, R.id.shoutcast_text).getVisibility());
        assertEquals(streamUrl, activity.lastBadHtml);

        dialog.dismiss();
        dialog = showInfo(STREAM);
        assertTrue(dialog.isShowing());
        assertEquals(1, fetches.get());
    }

    @Test
    public void unreachablePageStillOpensTheDialog() {
        // An empty page makes the server answer 500; the dialog opens anyway and the URL is
        // remembered as bad.
        page = "";
        Dialog dialog = showInfo(STREAM);
        assertTrue(dialog.isShowing());
        assertEquals("Live radio", text(dialog, R.id.title_text).getText().toString());
        assertEquals(streamUrl, activity.lastBadHtml);
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() {
        // No metadata is registered for row 3, so the artist, album and year views are hidden, and
        // a plain file shows no status view.
        Dialog dialog = showInfo(UNTAGGED_FILE);
        assertEquals("Interview", text(dialog, R.id.title_text).getText().toString());
        assertEquals("A remote audio file.", text(dialog, R.id.description_text).getText().toString());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, text(dialog, id).getVisibility());
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        page = "<html><body>Not a status page</body></html>";
        // Selects the action without the idles of showInfo, so the latest dialog is still the
        // progress dialog.
        RoboMenuItem item = new RoboMenuItem(STREAM);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Cancelling before any background work runs must leave no info dialog, no request and
        // nothing remembered, even after the queued work is given its turn.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(0, fetches.get());
        assertNull(activity.lastBadHtml);
    }
}
