package com.vk.dto.photo;

/**
 * A photo album as a profile shows it: its owner and id, its title and how many photos it has.
 */
public class PhotoAlbum {
    public int id;
    public int ownerId;
    public String title;
    public int count;
}
