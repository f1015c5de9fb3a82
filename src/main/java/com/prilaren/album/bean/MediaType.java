package com.prilaren.album.bean;

/**
 * AlbumConfig parcels these by ordinal; reordering or inserting constants changes how stored
 * configs decode.
 */
public enum MediaType {

    /**
     * images
     */
    IMAGE,
    /**
     * videos
     */
    VIDEO,
    /**
     * videos and images
     */
    ALL,
}
