/*
 * Remembers where the album view was: the last pager id, the scroll position and its offset, and
 * the folder name. The constructor and clear set the same defaults, with -1 meaning no pager yet.
 * copyInstance returns a separate object holding these four values.
 */
package com.prilaren.album.bean;

public class AlbumState {

    public int lastPagerId;

    public int visibilityPosition;

    public int positionOffset;

    public String lastFolderName;

    public AlbumState() {
        lastPagerId = -1;
        visibilityPosition = 0;
        positionOffset = 0;
        lastFolderName = null;
    }

    public void clear() {
        lastPagerId = -1;
        lastFolderName = null;
        visibilityPosition = 0;
        positionOffset = 0;
    }

    public AlbumState copyInstance() {
        AlbumState albumState = new AlbumState();
        albumState.lastPagerId = lastPagerId;
        albumState.visibilityPosition = visibilityPosition;
        albumState.positionOffset = positionOffset;
        albumState.lastFolderName = lastFolderName;
        return albumState;
    }
}
