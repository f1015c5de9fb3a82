/*
 * Outcome passed to download listeners; ING marks a transfer still in progress.
 */
package com.calvinia.muscle.editor.utils.download;

/**
 * 下载状态
 */
public enum DownloadState {

    SUCCESS,
    FAIL,
    ING,

}
