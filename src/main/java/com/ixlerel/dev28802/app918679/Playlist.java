/*
 * Holds an ordered track list with a current index and a play order, and the ways to fill one:
 * Builder from resource arrays, PlaylistLoader from a JSON file it also writes, and
 * PlaylistExpander, a Builder that swaps podcast feed rows for the feed's episodes. next and
 * previous walk positions of the play order, and map them through the order array only in SHUFFLE
 * mode; in SEQUENTIAL mode a position is the item index itself. The loader and the expander each
 * keep a volatile state that another thread may set to CANCELLED while their read or fetch loops
 * poll it. readPlaylist works only on the JSON that a finished load has read, so load must come
 * first.
 */
package com.ixlerel.dev28802.app918679;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and the
 * repeat mode the service follows at a track's end.
 */
public class Playlist {

    /**
     * These three enums are saved by name and restored with valueOf, so renaming a constant makes
     * files saved earlier fail to read back.
     */
    public enum LoadMode {AUTOMATIC, MANUAL}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a next or previous asked by the user; TRACK_ENDED is the end of a track.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * Used only by prepareSync, whose whole job is taking and releasing it.
     */
    private static final Object SYNC_LOCK = new Object();
    /**
     * Shared by every playlist for shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String version;
    public String author;
    public String imageUrl;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; neither build nor save nor readPlaylist carries it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor sizes order from this list once, so the two must stay the same length for
     * shuffle and next to line up.
     */
    final List<AudioItem> items;
    /**
     * Play order: order[k] is the item index played k-th.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, e.g. 3 items give {0, 1, 2}.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both store -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Asking about -1 gives false even when no track is current.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first item that isSameAs the given one, or -1 when none is.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, and neither does an item whose own uri is null.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists are the same list when their ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are null are never the same, even a playlist compared with
        // itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only: two playlists with equal fields are still not equal.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays value by value; two sequential playlists of the same size keep
        // identity orders and so compare equal.
        return (other != null) && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Makes writes from the manager's worker thread visible before playlists are compared.
     */
    public static void prepareSync() {
        // Another thread that takes this lock after a thread left it sees every write that thread
        // made before leaving; it works only when both threads call prepareSync.
        synchronized (SYNC_LOCK) {
            // Entering and leaving the lock is the whole work.
        }
    }

    /**
     * A new random play order; the current track moves to its front.
     */
    public void shuffle() {
        // Collects every index except the current one, e.g. 4 items with current 2 give {0, 1, 3}.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                list.add(i);
            }
        }
        Collections.shuffle(list, random);
        // The current index goes back in at the front, e.g. {3, 0, 1} becomes {2, 3, 0, 1}; with
        // no current index all items are shuffled.
        if (isValidIndex(currentIndex)) {
            list.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = list.get(k);
        }
    }

    /**
     * The position of the current index in the play order; with current -1 it is -1 in both modes,
     * so next goes to position 0 and previous wraps to the last.
     */
    private int orderPosition() {
        int[] playOrder = (shuffleMode == ShuffleMode.SHUFFLE) ? order : null;
        if (playOrder == null) {
            return currentIndex;
        }
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private int itemAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK stays on it, and past
     * the last track only ALL_TRACKS (or a manual move) wraps to the first; otherwise this returns
     * false and the index stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual next still moves; only a track ending under ONE_TRACK returns true with the
        // index unchanged, so the same track plays again.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        // With 3 sequential items, current 2 and a track ending under OFF, position 3 makes this
        // return false with the index at 2; under ALL_TRACKS or a manual move, position becomes 0.
        if (position >= items.size()) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE with order {2, 0, 1} and current 1, position 2 + 1 wraps to 0, so item 2
        // plays next.
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        // Wraps whatever the repeat mode is: from sequential index 0, position -1 becomes the last
        // index.
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * True when the track types name a podcast feed, whose episodes are only known once the
     * PlaylistExpander has fetched it.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter array, so a type row past the last file row is not counted; only
        // the types are checked.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        public String id;
        public String name;
        public String folder;
        public String description;
        public String version;
        public String author;
        public String imageUrl;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collected rows; build copies them, so adding more after build leaves the built playlist
         * unchanged.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        Builder() {
        }

        /**
         * Adds one track a row of the four arrays; a missing title, description or type is empty.
         */
        public Builder loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // addTracks is overridden by PlaylistExpander, so on an expander this call fetches
            // feeds instead of adding rows as they are.
            addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
            return this;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // One item per files row; shorter title, description or type arrays are filled by row,
            // and rows beyond files.length are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], row(titles, i), row(descriptions, i), AudioItem.Type.fromName(row(trackTypes, i))));
            }
            return this;
        }

        static String row(String[] array, int i) {
            // With an array of 2 entries, row(array, 3) gives "".
            return (i < array.length) ? array[i] : "";
        }

        /**
         * The asset folder of a playlist is its name unless one is set.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = (folder != null) ? folder : name;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffles a fresh playlist whose index is still -1, so every item is shuffled;
            // readPlaylist sets the index only afterwards.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in a private file, stamped with the time of saving, and reads it
     * back. A cancel (state set to CANCELLED) stops a load between reads.
     */
    public static class PlaylistLoader {

        public enum State {PENDING, RUNNING, FINISHED, ERROR, CANCELLED}

        /**
         * Volatile because a cancel written on another thread has to be seen by the read loop of
         * load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save needs it.
         */
        private Playlist playlist;
        /**
         * Filled by a finished load; readPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /**
         * Reads the file and its timestamp; throws FileNotFoundException when there is no file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // When the file is absent the exception leaves the state at RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is polled before each read, so a cancelled load stops after at most one
                // more 8192-byte buffer.
                for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                    out.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // Returns without parsing, so json and timestamp keep their previous values;
                    // the finally still closes the stream.
                    return;
                }
                json = new JSONObject(out.toString("UTF-8"));
                // A missing or non-numeric timestamp throws JSONException, which sets ERROR and is
                // rethrown wrapped in IOException.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist of the file load read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Builder builder = new Builder(context);
                builder.id = string(json, "id");
                builder.name = string(json, "name");
                builder.folder = string(json, "folder");
                builder.description = string(json, "description");
                builder.version = string(json, "version");
                builder.author = string(json, "author");
                builder.imageUrl = string(json, "imageUrl");
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // caught below like a JSON error.
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    builder.items.add(item);
                }
                Playlist loaded = builder.build();
                // A saved index that no longer fits the item list becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("version", playlist.version);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("loadMode", playlist.loadMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // The play order itself is not written; a shuffled playlist gets a new order when
                // it is read back.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException | IOException e) {
                state = State.ERROR;
                // An IOException is rethrown as it is, and a JSONException is wrapped, so callers
                // see only IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A null value is left out of the file, so an absent key reads back as null.
         */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each podcast feed row by the feed's
     * episodes. A feed that cannot be fetched or read is left out.
     */
    public static class PlaylistExpander extends Builder {

        /**
         * Uses only PENDING, RUNNING, FINISHED and CANCELLED of the loader's states.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            // No folder is set, so build uses the name as the folder.
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        @Override
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // Cancel is polled between rows; rows added before it stay in items.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(row(trackTypes, i));
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(files[i], row(titles, i), row(descriptions, i), type));
                    continue;
                }
                try {
                    // A feed that fails prints its stack trace, adds nothing and lets the
                    // following rows go on.
                    items.addAll(fetchEpisodes(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                // A run cancelled midway stays CANCELLED instead of FINISHED.
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        /**
         * The items of an RSS feed that have an enclosure, as remote files.
         */
        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Fetches that take more than 15 seconds to connect or to read throw a timeout, which
            // is an IOException and is handled like any failed feed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                // Polled on every event; a cancel ends parsing and returns the episodes gathered
                // so far.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    // Null for text events, which then match none of the tag names below.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // Title, description and enclosure are taken only inside an item, so
                            // the channel's own title and description are skipped.
                            episode = new AudioItem(null, "", "", AudioItem.Type.FILE);
                        } else if ((episode != null) && "title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag.
                            episode.title = parser.nextText().trim();
                        } else if ((episode != null) && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ((episode != null) && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        // An item with no enclosure url is dropped.
                        if ((episode != null) && (episode.uri != null)) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }
}
