package com.ixlerel.dev28802.app918679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file name that the first manager and the first screen load and save.
     */
    private static final String FILE = "Audioplayer_1600108600_c9a3270a8f_playlist.json";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.FILENAME";
    /**
     * Every action and broadcast of a manager starts with its own prefix, and the index in
     * PREFIXES matches the index in MANAGERS.
     */
    private static final String P0 = "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_c9a3270a8f.PlaylistManager.";
    private static final String P1 = "com.ixlerel.dev28802.app918679.Audioplayer_1600108600_601c672027.PlaylistManager.";
    private static final String P2 = "com.ixlerel.dev28802.app918679.Audioplayer_1601318680_ebe891c467.PlaylistManager.";
    private static final String[] PREFIXES = {P0, P1, P2};
    private static final Class<?>[] MANAGERS = {Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class,
            Audioplayer_1600108600_601c672027_PlaylistManager.class, Audioplayer_1601318680_ebe891c467_PlaylistManager.class};
    /**
     * Two items, each with an audio/mpeg enclosure. The first description is CDATA holding markup,
     * which the expanded track keeps verbatim.
     */
    private static final String RSS = "<rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"http://media.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://media.example.com/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver, one entry per broadcast, in the order received.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestServices.bind();
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().equals("/podcast/feed.xml");
            byte[] body = (feed ? RSS : "gone").getBytes("UTF-8");
            // Both answers carry a body, and only the 200 or 404 status marks the feed path apart.
            exchange.sendResponseHeaders(feed ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With the proxy set, a plain http URL on any host is sent to this server, so the feed
        // requests in these tests never leave the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {P0, P1, P2}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent that carries categories matches only a filter that holds all of them, so
        // DEFAULT is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra is appended after a space, for example
                // "...broadcast.PLAYLIST_NOT_LOADED STALE", and actions without one are recorded
                // bare.
                String status = intent.getStringExtra("com.ixlerel.dev28802.app918679.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction() + ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        TestServices.newLocalBroadcastManager();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Starts a playlist manager intent and runs it, with what it starts in turn. */
    private void handle(Intent intent) throws Exception {
        app.startService(intent);
        TestServices.runStartedServices();
    }

    /**
     * Built from the first screen's resource arrays, with ALL_TRACKS, an artist and year on item 1
     * and current index 1. These values are not defaults, so a round trip that dropped them would
     * show in dump.
     */
    private Playlist sample() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "list";
        builder.name = "Audioplayer_1600108600_c9a3270a8f/playlist_1";
        builder.author = "Author";
        builder.imageUrl = "http://media.example.com/cover.png";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.loadTracks(app, R.array.Audioplayer_1600108600_c9a3270a8f_track_files, R.array.Audioplayer_1600108600_c9a3270a8f_track_titles,
                R.array.Audioplayer_1600108600_c9a3270a8f_track_descriptions, R.array.Audioplayer_1600108600_c9a3270a8f_track_types);
        Playlist playlist = builder.build();
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "2020";
        playlist.setCurrentIndex(1);
        return playlist;
    }

    /**
     * Lists the playlist's fields, then each track's fields, so two lists compare as text field by
     * field without relying on equals.
     */
    private static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.name, p.folder, p.description, p.version, p.author,
                p.imageUrl, p.loadMode, p.shuffleMode, p.repeatMode, p.getCurrentIndex()).toString());
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            s.append(Arrays.asList(t.uri, t.title, t.description, t.artist, t.album, t.year, t.type));
        }
        return s.toString();
    }

    @Test
    public void savedPlaylistLoadsBackAsTheSameList() throws Exception {
        Playlist playlist = sample();
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(playlist);
        // The manager saves its shared list. Clearing that list before the load means the
        // comparison can pass only on what was read back from the file.
        handle(new Intent(P0 + "action.SAVE", null, app, Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE));
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(null);
        handle(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(Arrays.asList(P0 + "broadcast.PLAYLIST_SAVED", P0 + "broadcast.PLAYLIST_LOADED"), broadcasts);
        assertEquals(dump(playlist), dump(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getSharedPlaylist()));
    }

    @Test
    public void staleFileIsNotLoadedAndTheScreenExpands() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // The file holds only a timestamp 25 hours old (25 times 3600000 ms). The launch must
        // answer NOT_LOADED with STALE, then expand the resource list and save it, in that order.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600000L) + "}").getBytes("UTF-8"));
        out.close();
        Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup();

        TestServices.runStartedServices();

        assertEquals(Arrays.asList(P0 + "broadcast.PLAYLIST_NOT_LOADED STALE", P0 + "broadcast.PLAYLIST_EXPANDED",
                P0 + "broadcast.PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void refreshExpandsTheFeedIntoItsEpisodes() throws Exception {
        Audioplayer_1600108600_c9a3270a8f activity = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        // getNextStartedService removes each queued intent as it returns it, so the loop empties
        // the queue without running any of them.
        while (shadowOf(app).getNextStartedService() != null) {
            // The launch's own load is left unanswered.
        }

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh shows a ProgressBar while its service is pending, and running the services
        // hides it again.
        assertTrue(spinning(activity.getWindow().getDecorView()));
        TestServices.runStartedServices();

        assertFalse(spinning(activity.getWindow().getDecorView()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The screen lists four rows once the feed row is dropped. The feed expands into its two
        // episodes, giving 4 + 2 = 6 rows, with the episodes at positions 4 and 5.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 1", rowTitle(list, 4));
        assertEquals("Episode 2", rowTitle(list, 5));
        Playlist shown = Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getSharedPlaylist();
        assertEquals("First <b>one</b>", shown.getItem(4).description);
        assertEquals("http://media.example.com/e2.mp3", shown.getItem(5).uri);
        assertEquals(AudioItem.Type.FILE, shown.getItem(5).type);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1600108600_c9a3270a8f_PlaylistManager.getStatus(app));
    }

    @Test
    public void feedThatCannotBeHadLeavesItsRowOut() {
        // A path on the local server that answers 404. The expander leaves that feed row out and
        // keeps only the asset, so one track remains.
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.xml";
        Playlist playlist = new Playlist.PlaylistExpander("list", "name").addTracks(new String[] {missing, "welcome.ogg"},
                new String[] {"Feed", "Welcome"}, new String[] {"", ""}, new String[] {"podcast", "asset"}).build();

        assertEquals(1, playlist.size());
        assertEquals("Welcome", playlist.getItem(0).title);
    }

    @Test
    public void unreadableFileIsAnErrorLoading() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();

        // Text that is not JSON yields one NOT_LOADED broadcast with ERROR_LOADING and nothing
        // else.
        handle(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(Arrays.asList(P0 + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void otherManagersLoadAndSaveOnTheirOwnNames() throws Exception {
        Playlist playlist = sample();
        // The other two managers hold their lists through setCurrentPlaylist and
        // getCurrentPlaylist. Each saves to and loads from its own file, and broadcasts under its
        // own prefix.
        Audioplayer_1600108600_601c672027_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1601318680_ebe891c467_PlaylistManager.setCurrentPlaylist(playlist);
        handle(new Intent(P1 + "action.SAVE", null, app, Audioplayer_1600108600_601c672027_PlaylistManager.class).putExtra(EXTRA_FILENAME, "a.json"));
        handle(Audioplayer_1600108600_601c672027_PlaylistManager.createLoadIntent(app, "a.json"));
        handle(new Intent(P2 + "action.SAVE", null, app, Audioplayer_1601318680_ebe891c467_PlaylistManager.class).putExtra(EXTRA_FILENAME, "b.json"));
        handle(Audioplayer_1601318680_ebe891c467_PlaylistManager.createLoadIntent(app, "b.json"));

        assertEquals(Arrays.asList(P1 + "broadcast.PLAYLIST_SAVED", P1 + "broadcast.PLAYLIST_LOADED",
                P2 + "broadcast.PLAYLIST_SAVED", P2 + "broadcast.PLAYLIST_LOADED"), broadcasts);
        assertEquals(dump(playlist), dump(Audioplayer_1600108600_601c672027_PlaylistManager.getCurrentPlaylist()));
        assertEquals(dump(playlist), dump(Audioplayer_1601318680_ebe891c467_PlaylistManager.getCurrentPlaylist()));
    }

    /** Each manager starts from the sample list, which holds the feed as one row. */
    private Intent expandIntent(int manager) {
        Audioplayer_1600108600_c9a3270a8f_PlaylistManager.setSharedPlaylist(sample());
        Audioplayer_1600108600_601c672027_PlaylistManager.setCurrentPlaylist(sample());
        Audioplayer_1601318680_ebe891c467_PlaylistManager.setCurrentPlaylist(sample());
        String extra = "com.ixlerel.dev28802.app918679.PlaylistManager.extra.";
        // The extras carry the resource ids of the four track arrays that the manager expands
        // from.
        return new Intent(PREFIXES[manager] + "action.EXPAND", null, app, MANAGERS[manager])
                .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1600108600_c9a3270a8f_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1600108600_c9a3270a8f_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600108600_c9a3270a8f_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1600108600_c9a3270a8f_track_types);
    }

    @Test
    public void eachManagerHandsTheExpandedListToAWaitingPlayRequest() throws Exception {
        // Episode 2's enclosure gets a 5 s length so that it can be prepared. For each manager in
        // turn, the service loses its list and receives a play request for id "list", sample's id,
        // at index 5. The service fires the manager's expand, and the expanded list of 6 holds
        // Episode 2 at index 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/e2.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        for (int i = 0; i < MANAGERS.length; i++) {
            TestServices.audio.setPlaylist(null);
            Intent play = new Intent(TestServices.audio.getActionPlay(), null, app, AudioService.class)
                    .putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_ID", "list")
                    .putExtra("com.ixlerel.dev28802.app918679.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, i, expandIntent(i), PendingIntent.FLAG_IMMUTABLE))
                    .putExtra("com.ixlerel.dev28802.app918679.extra.TITLE", "Episode 2")
                    .putExtra("com.ixlerel.dev28802.app918679.extra.TRACK_INDEX", 5);
            handle(play);

            assertEquals(6, TestServices.audio.getPlaylist().size());
            assertEquals("Episode 2", TestServices.audio.getNowPlayingText());
        }
    }

    @Test
    public void cancelBeforeAnExpandEndsItCancelledWithOneBroadcast() throws Exception {
        for (int i = 0; i < MANAGERS.length; i++) {
            // CANCEL goes through onStartCommand, while EXPAND is handed straight to
            // onHandleIntent by reflection, so the cancel is already recorded when the expand
            // begins. Idling the main looper then delivers the queued local broadcasts, one
            // CANCELLED_EXPANDING error per manager.
            android.app.IntentService manager = (android.app.IntentService) Robolectric.buildService(
                    MANAGERS[i].asSubclass(android.app.IntentService.class)).create().get();
            manager.onStartCommand(new Intent(PREFIXES[i] + "action.CANCEL", null, app, MANAGERS[i]), 0, 1);
            Method handleIntent = MANAGERS[i].getDeclaredMethod("onHandleIntent", Intent.class);
            handleIntent.setAccessible(true);
            handleIntent.invoke(manager, expandIntent(i));
        }
        shadowOf(app.getMainLooper()).idle();

        assertEquals(Arrays.asList(P0 + "broadcast.ERROR CANCELLED_EXPANDING", P1 + "broadcast.ERROR CANCELLED_EXPANDING",
                P2 + "broadcast.ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String rowTitle(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Depth-first search for a shown view whose class is exactly ProgressBar, so subclasses do not
     * count.
     */
    private static boolean spinning(View view) {
        if (view.getClass() == ProgressBar.class) {
            return view.isShown();
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
