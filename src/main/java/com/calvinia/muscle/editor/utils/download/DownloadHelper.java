/*
 * Downloads a URL to a file with OkHttp, streaming the body into a sibling temp file and renaming
 * it onto the target once complete. A process-wide singleton tracks downloads in two maps keyed by
 * URL: the listener, whose presence also marks a download as running, and its state. The
 * listener's total argument tells the outcomes apart: -1 for a rejected URL or an HTTP error, 0
 * for a network failure, -2 for a write failure, and the content length for progress and success.
 * Callbacks arrive on OkHttp's dispatcher thread, not on the caller's thread.
 */
package com.calvinia.muscle.editor.utils.download;

import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.HttpException;
import com.calvinia.muscle.editor.net.HttpClientHolder;

import app.cdn.CdnManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadHelper {

    /**
     * A URL with an entry here counts as already downloading; only calls that pass a listener
     * create an entry.
     */
    private Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();
    private Map<String, DownloadState> downloadStates = new ConcurrentHashMap<>();

    private OkHttpClient httpClient = HttpClientHolder.getInstance().getClient();

    /**
     * The holder class delays creation until getInstance first runs, and JVM class initialisation
     * makes that happen once.
     */
    private static class SingletonHolder {
        private static final DownloadHelper instance = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return DownloadHelper.SingletonHolder.instance;
    }

    private DownloadHelper() {

    }

    public void download(final String tag, final String url, final File targetFile, final DownloadListener listener) {
        // Accepts both http and https, since only the prefix is checked.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            Log.e("DownloadHelper", "download: url is null");
            if (listener != null) {
                listener.onProgress(tag, 0, -1, DownloadState.FAIL);
            }
            return;
        }
        // A duplicate request for a running URL returns without calling its listener; a call
        // without a listener is not recorded, so it does not block duplicates.
        if (listeners.get(url) != null) {
            return;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", CdnManager.getInstance().getUserAgent());
        final Request request = builder.build();
        if (listener != null) {
            listeners.put(url, listener);
        }
        downloadStates.put(url, DownloadState.ING);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DownloadHelper", "onResponse: 下载文件失败 message=" + e.getMessage());
                downloadStates.remove(url);
                DownloadListener listener = listeners.remove(url);
                if (listener != null) {
                    listener.onProgress(tag, 0, 0, DownloadState.FAIL);
                }

                if (e instanceof HttpException) {
                    // Errors go to CdnManager with the status code when one is known, otherwise
                    // with the exception and code -1.
                    CdnManager.getInstance().onRequestError(null, ((HttpException) e).getStatusCode(), url);
                } else {
                    CdnManager.getInstance().onRequestError(e, -1, url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The temp name appends "temp" to the full path, so a.zip becomes a.ziptemp; a
                // leftover from an earlier attempt is deleted first.
                File fileTemp = new File(targetFile.getPath() + "temp");
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                // The listener is fetched once here, so calling removeListener after this point
                // does not stop progress calls.
                DownloadListener listener = listeners.get(url);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    if (!response.isSuccessful()) {
                        if (listener != null) {
                            listener.onProgress(tag, 0, -1, DownloadState.FAIL);
                        }
                        downloadStates.remove(url);
                        listeners.remove(url);
                        // A 404 still fails the listener but is not reported to CdnManager.
                        if (response.code() != 404) {
                            CdnManager.getInstance().onRequestError(null, response.code(), url);
                        }
                        Log.e("DownloadHelper", String.format("download failed, code=%d, url=%s", response.code(), url));
                        return;
                    }
                    String fileParent = fileTemp.getParent();
                    if (!TextUtils.isEmpty(fileParent) && !new File(fileParent).exists()) {
                        new File(fileParent).mkdirs();
                    }
                    // This is -1 when the server sends no length, and that value is then passed as
                    // total in the progress and success calls.
                    long totalSize = response.body().contentLength();
                    downloadStates.put(url, DownloadState.ING);

                    long current = 0;
                    is = response.body().byteStream();
                    fos = new FileOutputStream(fileTemp);
                    byte[] buffers = new byte[2048];
                    int size = 0;
                    while ((size = is.read(buffers)) != -1) {
                        fos.write(buffers, 0, size);
                        current += size;
                        if (listener != null) {
                            listener.onProgress(tag, current, totalSize, DownloadState.ING);
                        }
                    }
                    fos.flush();
                    is.close();
                    fos.close();

                    // Both streams are closed before the rename, so the file is fully written when
                    // it takes the target name.
                    fileTemp.renameTo(targetFile);
                    downloadStates.put(url, DownloadState.SUCCESS);
                    if (listener != null) {
                        listener.onProgress(tag, totalSize, totalSize, DownloadState.SUCCESS);
                    }
                } catch (IOException e) {
                    Log.e("DownloadHelper", "onResponse: 写文件失败");
                    e.printStackTrace();
                    downloadStates.remove(url);
                    if (listener != null) {
                        listener.onProgress(tag, 0, -2, DownloadState.FAIL);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException closeError) {
                        Log.e("DownloadHelper", "关闭流失败");
                    }
                } finally {
                    // Runs after every outcome, including success and the early return, so neither
                    // map keeps an entry for this URL once the response is handled.
                    listeners.remove(url);
                    downloadStates.remove(url);
                }
            }

        });
    }

    /**
     * form is the URL key, the same one that download uses.
     */
    public void removeListener(String form) {
        if (this.listeners == null || TextUtils.isEmpty(form)) {
            return;
        }
        this.listeners.remove(form);
    }

    public interface DownloadListener {

        void onProgress(String tag, long current, long total, DownloadState state);

    }
}
