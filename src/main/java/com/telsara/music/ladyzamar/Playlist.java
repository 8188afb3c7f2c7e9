package com.telsara.music.ladyzamar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list, which of them is current, and the order and repeat rules that say which
 * track comes next.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    // Bumped before a round of comparisons, so each playlist hashes its items again once.
    private static int compareGeneration;

    public String id;
    public String name;
    public String category;
    public String artwork;
    public String source;
    public String language;
    public String folder;
    public String ownerName;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Holds indexes into items. It is null until the first reshuffle, and playOrder rebuilds it
     * once its size no longer matches items.
     */
    public ArrayList<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any other value only when it is within
     * items.
     */
    private int currentIndex = -1;
    private int itemsHash;
    /**
     * Starts at -1, below compareGeneration's starting 0, so the first getItemsHash computes the
     * hash.
     */
    private int itemsHashGeneration = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // A list under an asset folder ("folder/playlist") plays its assets from that folder.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // For example, "folder/playlist" gives "folder". An id with no slash, or with its only
        // slash first (as in "/x"), gives "".
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /** The playlist that the file holds; the file must have been loaded. */
    public Playlist(PlaylistFile file, Context context, byte options) {
        this(file.playlist.id, file.playlist.name);
        Playlist saved = file.playlist;
        category = saved.category;
        artwork = saved.artwork;
        source = saved.source;
        language = saved.language;
        // Replaces the folder that this() derived from the id with the saved one.
        folder = saved.folder;
        items = saved.items;
        repeatMode = saved.repeatMode;
        shuffleMode = saved.shuffleMode;
        // A saved index outside the saved items becomes -1.
        currentIndex = isValidIndex(saved.currentIndex) ? saved.currentIndex : -1;
    }

    /** Whether the app's track list holds a playlist link that has to be expanded. */
    public static boolean isExpandable(Context context) {
        // True as soon as one type is a link type.
        for (String type : context.getResources().getStringArray(R.array.Audio622432_track_types)) {
            if (isLinkType(type)) {
                return true;
            }
        }
        return false;
    }

    static boolean isLinkType(String type) {
        // Exact, case-sensitive match: "PLS" is not a link type, and a null type gives false.
        return "pls".equals(type) || "m3u".equals(type);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index out of range, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index becomes -1 rather than being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list, whatever its items are now. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only. A null id never matches, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Call this after items change and before comparing, because getItemsHash keeps its value for
     * the whole round.
     */
    public static void onBeforeCompare() {
        compareGeneration++;
    }

    private int getItemsHash() {
        if (itemsHashGeneration != compareGeneration) {
            // List.hashCode walks every item, which is why the result is kept for the round.
            itemsHash = items.hashCode();
            itemsHashGeneration = compareGeneration;
        }
        return itemsHash;
    }

    /** The same list with the same tracks. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The cheap checks come first: the ids, then the cached hashes. The full items.equals runs
        // only when both agree.
        return isSameAs(other) && getItemsHash() == other.getItemsHash() && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // Hashes only the id. That stays consistent with equals, since equal playlists share an
        // id.
        return id != null ? id.hashCode() : 0;
    }

    /** Makes a new random order of all the tracks. */
    public void reshuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // The list's play order: the shuffle order while shuffling, else the tracks as listed.
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order made for a different number of tracks is redone. The same count with
            // changed items keeps the old order.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        // A fresh list on every call, so callers may change it.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. A track that ended is played again when repeating one track. At
     * the end of the order the list starts over when repeating all tracks or when the user asked
     * for the next track; otherwise it stays and false says there is nothing more to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The same track plays again, with the index unchanged. With no current track this falls
        // through to an ordinary advance.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // A currentIndex of -1 is not in the order, so indexOf gives -1 and position 0, the first
        // track in play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // At the end of the order, only a track that ended without repeat-all stops. A manual
            // next wraps to the first track.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        // Maps the position in play order back to an index into items.
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order. At the first track the list goes round to
     * the last when repeating all tracks, and otherwise stays on the first.
     */
    public boolean previousTrack() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and currentIndex 2, position is -1, giving the last track (1) on
        // repeat-all and otherwise the first (2). A currentIndex of -1 gives -2 and is handled the
        // same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    private static AudioItem toItem(String file, String title, String description, String type) {
        return new AudioItem(file, title, description, AudioItem.Source.fromType(type));
    }

    /**
     * Builds a playlist straight from the track arrays, with no playlist link expanded.
     */
    public static class PlaylistExpander {

        public enum SourceType {ASSETS}

        public String key;
        public SourceType sourceType = SourceType.ASSETS;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // The four arrays are read in step, so each must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                tracks.add(toItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // The key serves as both id and name, so the part of it before the last slash becomes
            // the folder.
            Playlist playlist = new Playlist(key, key);
            playlist.items.addAll(tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            // The shuffle order is made now, so the first next or previous follows it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, fetching each playlist link (.pls or .m3u) over
     * HTTP and putting its entries in its place. It can be cancelled from another thread.
     */
    public static class Expander implements Cancelable {

        public enum State {STARTING, RUNNING, FINISHED, CANCELLED}

        /**
         * volatile, because cancel writes it from another thread while build reads it.
         */
        public volatile State state = State.STARTING;
        public String category;
        public String artwork;
        public String source;
        public String language;
        private final String id;
        private final String name;
        /**
         * An empty default, so build without addTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when cancelled or when a link can't be read. */
        public Playlist build() {
            // A cancel before the build starts returns null without fetching anything.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.language = language;
            // A link that can't be read fails the whole build with null, not with a partial list.
            try {
                // Cancel is checked between tracks. A cancel that stops the loop is caught below
                // and gives null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isLinkType(types[i])) {
                        // The link's entries take its place. For example, tracks [a, x.pls, b],
                        // with x.pls holding two entries, give a, those two entries, then b.
                        playlist.items.addAll(readLink(files[i], types[i]));
                    } else {
                        playlist.items.add(toItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IOException e) {
                // A cancel that cut the link's read off stays a cancel.
                e.printStackTrace();
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            // Reached only when no cancel came, so FINISHED is never set for a cancelled build.
            state = State.FINISHED;
            return playlist;
        }

        // Reads the link's entries; an entry with no length (-1) is a live stream.
        private List<AudioItem> readLink(String link, String type) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            List<AudioItem> entries = new ArrayList<>();
            try {
                // Any answer but 200 throws, which fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(link + ": HTTP " + connection.getResponseCode());
                }
                // Decoded as UTF-8 whatever charset the response names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                // A cancel stops the reading and returns the entries read so far. build then sees
                // the cancel and returns null.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if ("pls".equals(type)) {
                        // FileN, TitleN and LengthN lines; the entries are listed in order.
                        int equals = line.indexOf('=');
                        if (equals < 0) {
                            continue;
                        }
                        // Lower-cased, so "File1" and "file1" match alike. The number after the
                        // name is ignored, so the order of the lines decides which entry a Title
                        // or Length line belongs to.
                        String field = line.substring(0, equals).toLowerCase();
                        String value = line.substring(equals + 1).trim();
                        if (field.startsWith("file")) {
                            entries.add(new AudioItem(value, value, "", AudioItem.Source.URL));
                        } else if (field.startsWith("title") && !entries.isEmpty()) {
                            entries.get(entries.size() - 1).title = value;
                        } else if (field.startsWith("length") && !entries.isEmpty() && value.equals("-1")) {
                            entries.get(entries.size() - 1).source = AudioItem.Source.LIVE;
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Skips the 8 characters of "#EXTINF:". For example, "#EXTINF:-1,Radio"
                        // gives live and the title "Radio". "#EXTINF:215,Song" is not live.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        // With no comma there is no title, and the entry uses its URL as the
                        // title.
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(line, title != null ? title : line, "",
                                live ? AudioItem.Source.LIVE : AudioItem.Source.URL));
                        // An #EXTINF line applies only to the next URL line. The reset gives any
                        // later line without one the defaults.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // Disconnects on success and on a thrown IOException alike.
                connection.disconnect();
            }
            return entries;
        }

        @Override
        public void cancel() {
            // Overwrites any state, so even a finished expander reports cancelled afterwards.
            state = State.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistFile implements Cancelable {

        public enum State {STARTING, RUNNING, FINISHED, CANCELLED, ABORTED}

        /**
         * volatile, because cancel can come from another thread during a load.
         */
        public volatile State state = State.STARTING;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The time of saving. load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("source", playlist.source);
                json.put("language", playlist.language);
                json.put("folder", playlist.folder);
                // Enums are stored by name. Renaming a constant makes older files fail to load,
                // because valueOf throws and load ends ABORTED.
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field is left out of the object, and load's optString turns the
                    // missing key back into null.
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                json.put("items", items);
                // Written beside the file and renamed over it, so a reader never sees half a file.
                File file = context.getFileStreamPath(filename);
                File partial = new File(file.getPath() + ".part");
                Writer writer = new OutputStreamWriter(new FileOutputStream(partial), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                // When the rename fails, the .part file stays behind and the old file is left as
                // it was.
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.ABORTED;
                throw new IOException(e);
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException here, before any reading.
            Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), "UTF-8");
            try {
                char[] buffer = new char[8192];
                int read;
                // Cancel is checked between reads of up to 8192 characters.
                while ((read = reader.read(buffer)) > 0 && !isCancelled()) {
                    text.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
            // A cancelled load returns without an exception, and playlist is left unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp, repeatMode, shuffleMode, currentIndex, items, and each item's url and
                // source are required. A missing one throws JSONException.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.source = json.optString("source", null);
                loaded.language = json.optString("language", null);
                // When folder is missing, the one derived from the id is kept.
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Stored unchecked. The Playlist(PlaylistFile, ...) constructor turns an
                // out-of-range index into -1.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                // A cancel here stops adding items. playlist is still set below with the items
                // read so far, and state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                playlist = loaded;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A file that isn't a saved playlist is given up on, like a read error.
                state = State.ABORTED;
                // Wrapped so that callers catch IOException alone, for both read and format
                // failures.
                throw new IOException(e);
            }
        }

        @Override
        public void cancel() {
            state = State.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
