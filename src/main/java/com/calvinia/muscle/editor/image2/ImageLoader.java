/*
 * Builds and starts a single Glide load into an ImageView from either a URL or a drawable
 * resource, through a fluent builder: ofUrl or ofResource, then optional withOptions and
 * withListener, then into. Web addresses get a HeaderGlideUrl carrying the CDN User-Agent. Failed
 * loads caused by I/O errors are reported to CdnManager together with the URL. clearMemoryIfLowEnd
 * is a separate static helper that trims Glide's memory cache.
 */
package com.calvinia.muscle.editor.image2;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.DeviceInfo;

import app.cdn.CdnManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

    /**
     * 低端设备，清除内存缓存
     */
    public static void clearMemoryIfLowEnd() {
        // Clears when either check fails: less than 2 GB of available system memory or less than
        // 300 MB of free Java heap.
        if (DeviceInfo.availableSystemMemoryGb() < 2 || DeviceInfo.freeJavaHeapMb() < 300) {
            try {
                Glide.get(App.appContext).clearMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 means no resource; into treats it as nothing to load when the URL is also empty.
     */
    private int resourceId = -1;
    private String url;

    private boolean skipMemoryCache = false;

    private RequestOptions options;

    private RequestListener<Drawable> listener;

    private HeaderGlideUrl buildGlideUrl(String url) {
        // The map is built inside the Headers lambda, so the User-Agent is read from CdnManager
        // when Glide asks for the headers, not when the model is created.
        return new HeaderGlideUrl(url, () -> {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("User-Agent", CdnManager.getInstance().getUserAgent());
            return headers;
        });
    }

    private ImageLoader() {

    }

    public static ImageLoader ofResource(@DrawableRes int resourceId) {
        ImageLoader loader = new ImageLoader();
        loader.resourceId = resourceId;
        return loader;
    }

    public static ImageLoader ofUrl(String url) {
        ImageLoader loader = new ImageLoader();
        loader.url = url;
        return loader;
    }

    public ImageLoader withOptions(RequestOptions options) {
        this.options = options;
        return this;
    }

    @SuppressLint("CheckResult")
    public void into(ImageView iv) {
        // A null view, or neither a URL nor a resource, ends the call with no load; when both
        // sources are set, the URL wins.
        if (iv == null || (TextUtils.isEmpty(url) && resourceId == -1)) {
            return;
        }
        RequestManager rm = Glide.with(iv.getContext());
        RequestBuilder<Drawable> requestBuilder;
        if (!TextUtils.isEmpty(url)) {
            // 网络地址带请求头加载
            String httpPrefix = "http";
            // Only strings starting with http, which includes https, get the header-carrying
            // model; any other string goes to Glide unchanged.
            if (url.startsWith(httpPrefix)) {
                requestBuilder = rm.load(buildGlideUrl(url));
            } else {
                requestBuilder = rm.load(url);
            }
        } else {
            if (resourceId != -1) {
                requestBuilder = rm.load(resourceId);
            } else {
                return;
            }
        }
        // Caller options take priority; the memory-cache flag is consulted only when no options
        // were given.
        if (options != null) {
            requestBuilder.apply(options);
        } else {
            if (skipMemoryCache) {
                requestBuilder.apply(new RequestOptions().skipMemoryCache(true));
            }
        }
        // Both callbacks return false, so Glide still does its own handling of the target after
        // them; only readiness is passed to the caller's listener.
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Without an exception there are no root causes to report.
                if (e == null) {
                    return false;
                }
                List<Throwable> rootCauses = e.getRootCauses();

                // Each I/O root cause is reported separately: HTTP errors with their status code
                // and no exception, other I/O errors with the exception and -1 as the code; causes
                // that are not IOExceptions are not reported.
                for (Throwable rootCause : rootCauses) {
                    if (rootCause instanceof IOException) {
                        if (rootCause instanceof HttpException) {
                            CdnManager.getInstance().onRequestError(null,
                                    ((HttpException) rootCause).getStatusCode(), url);
                        } else {
                            CdnManager.getInstance().onRequestError(((IOException) rootCause), -1, url);
                        }
                    }
                }
                return false;
            }
        });
        requestBuilder.into(iv);
    }

    public ImageLoader withListener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }
}
