package com.brineria.mobilelegendsringtone;

/**
 * A Shoutcast server's status line: whether the stream is on air, its listeners, its bitrate and
 * the song it plays.
 */
public class ShoutcastInfo {
    /**
     * Shared by every caller, so its public fields must never be written.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the stream is on air, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** One shared instance for "no status known". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the comma-separated status line of a server's /7.html page: current listeners, stream
     * status, peak listeners, max listeners, unique listeners, bitrate, song title. Returns null
     * when the text is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        // HTML tags are stripped first. "<body>12,1,40,100,9,128,A - B, live</body>" becomes seven
        // fields, and the limit of 7 keeps "A - B, live" whole as the title.
        String line = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        // Six fields means a line with no song title; fewer means it is not a status line.
        if (fields.length < 6) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
