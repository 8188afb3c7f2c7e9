package com.telsara.music.ladyzamar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, 7.html at the stream's scheme, host and port. Its
 * body is one line: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE.
 */
public class TrackDataLoader {
    public interface Listener {
        void onTrackData(TrackData trackData);

        // Told the stream's url, which the activity compares with lastBadStatusUrl, and how its
        // page went: 0 read, -1 not a status line, -2 server not reached, -3 no such page.
        void onStatus(String url, int status);
    }

    /**
     * Runs in the background. Gives the stream's figures, the empty marker for a bad page, or
     * null when the server could not be reached.
     */
    static TrackData load(String url, Listener listener) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only scheme, host and port are kept. A url without a port gives -1, which means the
            // scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // A SHOUTCAST server answers clients that are not browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 counts as no such page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onStatus(url, -3);
                return TrackData.empty();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first line is read. An empty body gives null, taken as an empty line, which
            // fails the field count.
            String line = reader.readLine();
            // The title may hold commas, so the split stops at the seventh field.
            String[] fields = (line != null ? line : "").replaceAll("<[^>]*>", "").split(",", 7);
            // For example "12,1,40,100,9,128,Artist, Song" gives seven fields, the last being
            // "Artist, Song".
            if (fields.length < 7) {
                listener.onStatus(url, -1);
                return TrackData.empty();
            }
            TrackData trackData = new TrackData();
            // A field that is not a whole number throws NumberFormatException, reported below as a
            // bad page.
            trackData.currentListeners = Integer.parseInt(fields[0].trim());
            trackData.online = Integer.parseInt(fields[1].trim());
            trackData.peakListeners = Integer.parseInt(fields[2].trim());
            trackData.maxListeners = Integer.parseInt(fields[3].trim());
            trackData.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackData.bitrate = Integer.parseInt(fields[5].trim());
            trackData.description = fields[6].trim();
            listener.onStatus(url, 0);
            return trackData;
        } catch (NumberFormatException e) {
            listener.onStatus(url, -1);
            return TrackData.empty();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onStatus(url, -2);
            return null;
        } finally {
            // Runs on every path, so each attempt closes its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
