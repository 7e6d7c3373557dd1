package com.brineria.mobilelegendsringtone;

/**
 * What a sound file's own metadata says about it; a field is null when the file doesn't say.
 */
public class TrackInfo {
    /**
     * All fields are null in the empty TrackInfo returned when a source can't be read.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
