package com.vk.dto.photo;

/**
 * A photo album as a profile shows it: its title and how many photos it has.
 */
public class PhotoAlbum {
    public String title;
    public int count;
}
