package com.obrator.supercarsoundboardfree;

import android.text.Html;

/**
 * Status of a Shoutcast (v1) stream server as its status page 7.html reports it.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastMetadata(int currentListeners, int serverStatus, int peakListeners,
                              int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance that stands for "no stream metadata"; callers compare against it by
     * reference.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body of 7.html: inside the HTML tags a single line
     * "current,status,peak,max,unique,bitrate,song title". The song title is everything after the
     * sixth comma, so it may contain commas itself. Returns null when a field is missing or one of
     * the six numbers is not a number.
     */
    static ShoutcastMetadata parse(String html) {
        String text = Html.fromHtml(html).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
