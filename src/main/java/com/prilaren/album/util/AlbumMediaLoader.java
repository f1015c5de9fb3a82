/*
 * Queries the external MediaStore Files table for images, videos or both, newest modification
 * first, and sorts each row into three flat lists and per-bucket folders of a MediasBundle. Bucket
 * folders keep the order in which their newest item appears, and that item is their cover. When
 * both types are loaded, an all-videos and an all-images folder are placed ahead of the bucket
 * folders if their names are set. Query errors are printed, leaving whatever was read so far.
 */
package com.prilaren.album.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Reads the photos and videos of the MediaStore, newest first, grouped by folder (bucket).
public class AlbumMediaLoader {

    /**
     * Column order is relied on: readMedia and loadSyn read these columns by index 0 to 9, so
     * reordering means changing those indexes too.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            "duration",
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            "orientation",
            "bucket_id",
            "bucket_display_name"
    };

    private String allFolderName;
    /**
     * A null name makes addTypeFolder skip that type's folder.
     */
    private String allVideoFolderName;
    private String allImageFolderName;

    public void setAllFolderName(String allFolderName) {
        this.allFolderName = allFolderName;
    }

    public void setAllVideoFolderName(String allVideoFolderName) {
        this.allVideoFolderName = allVideoFolderName;
    }

    public void setAllImageFolderName(String allImageFolderName) {
        this.allImageFolderName = allImageFolderName;
    }

    public MediasBundle loadSyn(Context context, MediaType mediaType) {
        MediasBundle bundle = new MediasBundle();
        String selection;
        // IMAGE and VIDEO each select one media type; any other value, ALL included, selects both.
        if (mediaType == MediaType.IMAGE) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType == MediaType.VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        }
        // Keyed by bucket id in first-seen order; rows come newest first, so folders are ordered
        // by their newest item.
        Map<String, MediaFolder> folderMap = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                PROJECTION, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                AlbumMedia media = readMedia(cursor);
                // Rows with a null path are skipped and appear in no list or folder.
                if (media == null) {
                    continue;
                }
                bundle.allMedias.add(media);
                if (media.isVideo()) {
                    bundle.videoMedias.add(media);
                } else {
                    bundle.imageMedias.add(media);
                }
                // A null bucket id is a valid key here, so such rows share one folder.
                String bucketId = cursor.getString(8);
                MediaFolder folder = folderMap.get(bucketId);
                if (folder == null) {
                    // The folder id is its index among bucket folders (0, 1, 2 …), and its cover
                    // is the newest media of the bucket.
                    folder = newFolder(folderMap.size(), cursor.getString(9), media, MediaFolder.FOLDER_PHONE);
                    // The folder path is the media's directory: "/sdcard/DCIM/a.jpg" gives
                    // "/sdcard/DCIM", and a path without '/' gives "".
                    folder.setPath(media.path.substring(0, Math.max(0, media.path.lastIndexOf('/'))));
                    folderMap.put(bucketId, folder);
                }
                folder.addImage(media);
                folder.addImageNum();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Added before addAll below, so these type folders come first in allMediaFolders.
        if (mediaType == MediaType.ALL) {
            addTypeFolder(bundle, bundle.videoMedias, allVideoFolderName, MediaFolder.FOLDER_VIDEO);
            addTypeFolder(bundle, bundle.imageMedias, allImageFolderName, MediaFolder.FOLDER_IMAGE);
        }
        bundle.allMediaFolders.addAll(folderMap.values());
        return bundle;
    }

    private static AlbumMedia readMedia(Cursor cursor) {
        String path = cursor.getString(1);
        if (path == null) {
            return null;
        }
        int id = cursor.getInt(0);
        boolean video = cursor.getInt(3) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String mimeType = cursor.getString(2);
        if (mimeType == null) {
            // A null MIME type falls back to the bare "video/" or "image/" prefix.
            mimeType = video ? "video/" : "image/";
        }
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The content Uri uses the type-specific table with the row id, not the Files table the
        // row was queried from.
        String uri = ContentUris.withAppendedId(table, id).toString();
        int dot = path.lastIndexOf('.');
        // The lowercased text after the last dot, e.g. "clip.MP4" gives "mp4"; no dot gives "".
        String fileFormat = dot >= 0 ? path.substring(dot + 1).toLowerCase() : "";
        return new AlbumMedia(path, uri, cursor.getLong(4), mimeType, cursor.getInt(5), cursor.getInt(6),
                cursor.getInt(7), id, fileFormat);
    }

    private static MediaFolder newFolder(int id, String name, AlbumMedia first, int folderType) {
        MediaFolder folder = new MediaFolder();
        folder.setId(id);
        folder.setName(name);
        folder.setFolderType(folderType);
        folder.setFirstImagePath(first.path);
        folder.setFirstImageUri(first.uri);
        return folder;
    }

    private static void addTypeFolder(MediasBundle bundle, List<AlbumMedia> medias, String name, int folderType) {
        if (medias.isEmpty() || name == null) {
            return;
        }
        // The id is the negated folder type, which stays apart from the non-negative bucket ids
        // while the type constant is positive; the cover is the list's first, newest media.
        MediaFolder folder = newFolder(-folderType, name, medias.get(0), folderType);
        // Copies the list, so later changes to the bundle's lists do not reach this folder.
        folder.setImages(new ArrayList<>(medias));
        folder.setImageNum(medias.size());
        bundle.allMediaFolders.add(folder);
    }

    // The folder of all medias; FoldersAdapter shows it by id -1 and name "All".
    public static MediaFolder getAllFolder(List<MediaFolder> folders, List<AlbumMedia> allMedias) {
        // Null or empty allMedias gives null; otherwise the folder holds a copy of the list, with
        // its first entry as cover and FOLDER_ALL as type.
        if (allMedias == null || allMedias.isEmpty()) {
            return null;
        }
        MediaFolder folder = newFolder(-1, "All", allMedias.get(0), MediaFolder.FOLDER_ALL);
        folder.setImages(new ArrayList<>(allMedias));
        folder.setImageNum(allMedias.size());
        return folder;
    }
}
