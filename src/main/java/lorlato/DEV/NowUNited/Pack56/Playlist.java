package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with the track being played, the order it is played in and its repeat mode.
 */
public class Playlist {

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    // Why the playlist moves on: by hand, or because the track ended
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String playlistId;
    public String title;
    public String description;
    public String author;
    public String category;
    public String source;
    public String folder;
    public String ownerClass;
    public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpandTask.TaskState expandState;
    public long modified;
    public List<AudioItem> items = new ArrayList<>();
    public List<AudioItem> shuffledItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Index into items, or -1 for no current track; setCurrentIndex turns any index out of range
     * into -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the task's loaded playlist, sharing its items and shuffledItems lists rather than
     * copying them; the task must have loaded one, or this throws on a null playlist.
     */
    public Playlist(PlaylistFileTask task, Context context) {
        Playlist loaded = task.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        category = loaded.category;
        source = loaded.source;
        folder = loaded.folder;
        ownerClass = loaded.ownerClass;
        order = loaded.order;
        repeatMode = loaded.repeatMode;
        expandState = loaded.expandState;
        modified = loaded.modified;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        currentIndex = loaded.currentIndex;
    }

    // The playlist file has one format, so there is nothing to bring up to date
    public static void validate() {
    }

    // The playlist is expanded from the resource arrays of its tracks
    public static boolean isExpandable(Context context) {
        // True only when the track-file array has at least one entry.
        return context.getResources().getStringArray(R.array.Audio569399_track_files).length > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        // A track with a null or empty path cannot be played.
        return item != null && item.path != null && item.path.length() > 0;
    }

    public String getFilePath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Playlists match by playlistId alone, so two playlists that both have a null id count as
        // the same.
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    public void shuffle() {
        // Shuffles a copy, so items keeps its order and shuffledItems holds the same tracks in
        // another order.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    // The tracks in the order they are played
    private List<AudioItem> playOrder() {
        if (order == PlaybackOrder.SHUFFLE) {
            // Reshuffles when the track count no longer matches, as after tracks were added or
            // removed.
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Moves to the track before the current one; at the first, to the last when all tracks repeat.
     * Returns false when there is none.
     */
    public boolean movePrevious() {
        List<AudioItem> order = playOrder();
        // Finds the current track's place in play order; indexOf returns the first equal item.
        // With no current track this gives -1, which is handled like stepping back from the first
        // track.
        int position = (currentIndex == -1 ? 0 : order.indexOf(items.get(currentIndex))) - 1;
        if (position < 0) {
            // At the first track, only ALL_TRACKS wraps, to the last place; with 5 tracks that is
            // place 4.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = order.size() - 1;
        }
        // Maps the place in play order back to an index into items, which is what currentIndex
        // holds.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the track after the current one; at the last, to the first when all tracks repeat. A track that
     * ends under ONE_TRACK stays current. Returns false when there is no track to play next.
     */
    public boolean moveNext(AdvanceReason reason) {
        // Under ONE_TRACK an ended track stays current so it plays again; a MANUAL move still goes
        // on to the next track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<AudioItem> order = playOrder();
        // With no current track this gives 0, the first track in play order; at the last of 5
        // tracks it gives 5, which wraps to 0 only under ALL_TRACKS.
        int position = (currentIndex == -1 ? -1 : order.indexOf(items.get(currentIndex))) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Writes the playlist as the JSON object that fromJson reads back.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("source", source);
        json.put("folder", folder);
        json.put("ownerClass", ownerClass);
        json.put("order", order.name());
        json.put("repeatMode", repeatMode.name());
        // org.json drops a key put with a null value, so a null expandState leaves no key, and
        // fromJson's has() check then skips it.
        json.put("expandState", expandState != null ? expandState.name() : null);
        json.put("modified", modified);
        json.put("currentIndex", currentIndex);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("path", item.path);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            // Every track needs a track type; a null one throws here.
            itemJson.put("trackType", item.trackType.name());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        if (shuffledItems != null) {
            JSONArray shuffledJson = new JSONArray();
            for (AudioItem item : shuffledItems) {
                // The shuffled order is stored as indexes into items, so on load it refers to the
                // same item objects.
                shuffledJson.put(items.indexOf(item));
            }
            json.put("shuffledItems", shuffledJson);
        }
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = json.optString("playlistId", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.source = json.optString("source", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClass = json.optString("ownerClass", null);
        // order and repeatMode are required; a missing key throws JSONException and an unknown
        // name throws IllegalArgumentException, which load reports as not a playlist.
        playlist.order = PlaybackOrder.valueOf(json.getString("order"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        if (json.has("expandState")) {
            playlist.expandState = PlaylistExpandTask.TaskState.valueOf(json.getString("expandState"));
        }
        // An absent modified time reads as 0.
        playlist.modified = json.optLong("modified");
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.path = itemJson.optString("path", null);
            builder.title = itemJson.optString("title", null);
            builder.description = itemJson.optString("description", null);
            builder.trackType = AudioItem.TrackType.valueOf(itemJson.getString("trackType"));
            playlist.items.add(builder.build());
        }
        JSONArray shuffledJson = json.optJSONArray("shuffledItems");
        if (shuffledJson != null) {
            playlist.shuffledItems = new ArrayList<>();
            for (int i = 0; i < shuffledJson.length(); i++) {
                // An index outside items throws IndexOutOfBoundsException, which load also reports
                // as not a playlist.
                playlist.shuffledItems.add(playlist.items.get(shuffledJson.getInt(i)));
            }
        }
        // Set after the items are read, because setCurrentIndex checks against their count; an
        // index past the end becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist, from the resource arrays of its tracks when populated.
     */
    public static class PlaylistExpandTask {

        public enum TaskState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String category;
        public List<AudioItem> items;
        public long modified;
        /**
         * Volatile, so a cancel() from another thread is seen by the populate loop.
         */
        public volatile TaskState state = TaskState.PENDING;
        public LoadMode loadMode;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;
        public String ownerClass;

        // The screen's class name is the folder of its bundled tracks
        public PlaylistExpandTask(Context context) {
            // No id; the screen's simple class name becomes the folder.
            this(null, context.getClass().getSimpleName());
        }

        public PlaylistExpandTask(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Builds one track from each position of the four arrays; when their lengths differ, no
         * track is added.
         */
        public PlaylistExpandTask populate(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = TaskState.RUNNING;
            items = new ArrayList<>();
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int index = 0; index < files.length; index++) {
                    // Checked before each track; a cancelled task returns with the tracks added so
                    // far and no modified time set.
                    if (state == TaskState.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.path = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    // A type name that is no TrackType throws IllegalArgumentException.
                    builder.trackType = AudioItem.TrackType.valueOf(types[index]);
                    items.add(builder.build());
                }
            }
            modified = System.currentTimeMillis();
            // A cancel that arrives after the loop keeps the state CANCELLED.
            if (state != TaskState.CANCELLED) {
                state = TaskState.DONE;
            }
            return this;
        }

        /**
         * The new playlist has no current track; a null playbackOrder or repeatMode leaves
         * SEQUENTIAL or OFF.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.ownerClass = ownerClass;
            playlist.expandState = state;
            playlist.modified = modified;
            if (items != null) {
                // Copied, so later changes to the task's list do not reach the playlist.
                playlist.items = new ArrayList<>(items);
            }
            if (playbackOrder != null) {
                playlist.order = playbackOrder;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        public void cancel() {
            state = TaskState.CANCELLED;
        }

        // Stopped without a result
        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from a JSON file in the app's files folder, or writes one.
     */
    public static class PlaylistFileTask {

        public enum TaskState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Volatile, so a cancel from another thread is seen when load finishes.
         */
        public volatile TaskState state = TaskState.PENDING;
        // When the file was written
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileTask() {
        }

        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when there is no such file, IOException when it is no playlist
        public void load(Context context, String filename) throws IOException {
            state = TaskState.RUNNING;
            // FileNotFoundException from openFileInput is not caught here and goes straight to the
            // caller.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                // Decoded as UTF-8, the charset write uses.
                playlist = fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                state = TaskState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // A cancel during the read keeps CANCELLED even though the playlist was read.
            if (state != TaskState.CANCELLED) {
                state = TaskState.DONE;
            }
        }

        /**
         * Writes the JSON as UTF-8 bytes with nothing around it; needs a playlist, given to the
         * constructor or loaded.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // Stopped without a result
        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }
    }
}
