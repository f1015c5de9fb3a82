/*
 * Bundles the loaded folders with lists of all media and their video and image subsets; each list
 * starts empty.
 */
package com.prilaren.album.bean;

import java.util.ArrayList;
import java.util.List;

public class MediasBundle {

    public List<MediaFolder> allMediaFolders = new ArrayList<>();
    public List<AlbumMedia> allMedias = new ArrayList<>();
    public List<AlbumMedia> videoMedias = new ArrayList<>();
    public List<AlbumMedia> imageMedias = new ArrayList<>();
}
