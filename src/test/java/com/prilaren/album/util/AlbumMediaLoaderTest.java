/*
 * Loads media through AlbumMediaLoader from a fresh fake media store holding three PNGs and one
 * video, and checks the ordering, the split by type and the folder grouping. Rows are inserted in
 * one order while their modified values run 100, 200, 300, 250, so the expected lists show the
 * loader sorting by date_modified, newest first, not by insertion.
 */
package com.prilaren.album.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilaren.album.FakeMediaStore;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumMediaLoaderTest {

    private File oldPhoto;
    private File video;
    private File newPhoto;
    private File screenshot;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        oldPhoto = store.addImage("Camera", "old.png", 40, 30, 100);
        video = store.addVideo("Camera", "clip.mp4", 640, 360, 5000, 200);
        newPhoto = store.addImage("Camera", "new.png", 40, 30, 300);
        screenshot = store.addImage("Screenshots", "shot.png", 30, 60, 250);
    }

    /**
     * The three "All" names set here come back as folder names in the results.
     */
    private static MediasBundle load(MediaType type) {
        AlbumMediaLoader loader = new AlbumMediaLoader();
        loader.setAllFolderName("All");
        loader.setAllVideoFolderName("All videos");
        loader.setAllImageFolderName("All photos");
        return loader.loadSyn(RuntimeEnvironment.getApplication(), type);
    }

    private static List<String> paths(List<AlbumMedia> medias) {
        List<String> paths = new ArrayList<>();
        for (AlbumMedia media : medias) {
            paths.add(media.getPath());
        }
        return paths;
    }

    @Test
    public void allMediaNewestFirstGroupedByFolderAndType() {
        MediasBundle bundle = load(MediaType.ALL);

        // 300 > 250 > 200 > 100 gives new, screenshot, clip, old; the video keeps its time-ordered
        // place among the images in allMedias.
        assertEquals(listOf(newPhoto, screenshot, video, oldPhoto), paths(bundle.allMedias));
        assertEquals(listOf(video), paths(bundle.videoMedias));
        assertEquals(listOf(newPhoto, screenshot, oldPhoto), paths(bundle.imageMedias));
        AlbumMedia clip = bundle.videoMedias.get(0);
        assertTrue(clip.isVideo());
        assertEquals(5000, clip.getDuration());
        // The store has only a files table, so this checks the URI the loader builds for a video,
        // not one the store returned.
        assertTrue(clip.uri.startsWith("content://media/external/video/media/"));
        List<String> names = new ArrayList<>();
        for (MediaFolder folder : bundle.allMediaFolders) {
            names.add(folder.getName() + ":" + folder.getImageNum());
        }
        // Camera:3 counts the video with the two Camera photos, and the two "All" folders come
        // first.
        assertEquals(listOf("All videos:1", "All photos:3", "Camera:3", "Screenshots:1"), names);
        MediaFolder all = AlbumMediaLoader.getAllFolder(bundle.allMediaFolders, bundle.allMedias);
        assertEquals(4, all.getImageNum());
        // The all-media folder counts all four items and takes the newest, new.png, as its first
        // image.
        assertEquals(newPhoto.getPath(), all.getFirstImagePath());
    }

    @Test
    public void photoAlbumLeavesVideosOut() {
        MediasBundle bundle = load(MediaType.IMAGE);

        assertEquals(listOf(newPhoto, screenshot, oldPhoto), paths(bundle.allMedias));
        assertTrue(bundle.videoMedias.isEmpty());
        // Only Camera and Screenshots remain, and Camera now counts just old.png and new.png.
        assertEquals(2, bundle.allMediaFolders.size());
        assertEquals("Camera", bundle.allMediaFolders.get(0).getName());
        assertEquals(2, bundle.allMediaFolders.get(0).getImageNum());
    }

    /**
     * Files become their paths and anything else its toString, so expectations compare with
     * paths() as plain strings.
     */
    private static List<String> listOf(Object... items) {
        List<String> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item instanceof File ? ((File) item).getPath() : item.toString());
        }
        return list;
    }
}
