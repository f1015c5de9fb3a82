package com.calvinia.muscle.editor.utils.download;

import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.HttpException;
import com.calvinia.muscle.editor.net.HttpClientHolder;

import app.cdn.CdnManager;
import j.b0;
import j.e_2;
import j.f_2;
import j.w;
import j.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadHelper {

    private Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();
    private Map<String, DownloadState> downloadStates = new ConcurrentHashMap<>();

    private w httpClient = HttpClientHolder.getInstance().getClient();

    private static class SingletonHolder {
        private static final DownloadHelper instance = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return DownloadHelper.SingletonHolder.instance;
    }

    private DownloadHelper() {

    }

    public void download(final String tag, final String url, final File targetFile, final DownloadListener listener) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            Log.e("DownloadHelper", "download: url is null");
            if (listener != null) {
                listener.onProgress(tag, 0, -1, DownloadState.FAIL);
            }
            return;
        }
        if (listeners.get(url) != null) {
            return;
        }
        z.a builder = new z.a();
        builder.j(url);
        builder.e("User-Agent", CdnManager.getInstance().getUserAgent());
        final z request = builder.b();
        if (listener != null) {
            listeners.put(url, listener);
        }
        downloadStates.put(url, DownloadState.ING);
        httpClient.s(request).T(new f_2() {

            @Override
            public void b(e_2 call, IOException e) {
                Log.e("DownloadHelper", "onResponse: 下载文件失败 message=" + e.getMessage());
                downloadStates.remove(url);
                DownloadListener listener = listeners.remove(url);
                if (listener != null) {
                    listener.onProgress(tag, 0, 0, DownloadState.FAIL);
                }

                if (e instanceof HttpException) {
                    CdnManager.getInstance().onRequestError(null, ((HttpException) e).getStatusCode(), url);
                } else {
                    CdnManager.getInstance().onRequestError(e, -1, url);
                }
            }

            @Override
            public void a(e_2 call, b0 response) throws IOException {
                File fileTemp = new File(targetFile.getPath() + "temp");
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                DownloadListener listener = listeners.get(url);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    if (!response.v()) {
                        if (listener != null) {
                            listener.onProgress(tag, 0, -1, DownloadState.FAIL);
                        }
                        downloadStates.remove(url);
                        listeners.remove(url);
                        if (response.i() != 404) {
                            CdnManager.getInstance().onRequestError(null, response.i(), url);
                        }
                        Log.e("DownloadHelper", String.format("download failed, code=%d, url=%s", response.i(), url));
                        return;
                    }
                    String fileParent = fileTemp.getParent();
                    if (!TextUtils.isEmpty(fileParent) && !new File(fileParent).exists()) {
                        new File(fileParent).mkdirs();
                    }
                    long totalSize = response.g().contentLength();
                    downloadStates.put(url, DownloadState.ING);

                    long current = 0;
                    is = response.g().byteStream();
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
                    listeners.remove(url);
                    downloadStates.remove(url);
                }
            }

        });
    }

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
