/*
 * A Glide URL model whose equality also depends on request headers, so two instances with the same
 * address but different header values are not equal. equals combines the cache key with a header
 * comparison that skips User-Agent. hashCode folds the header values into the cache key's hash
 * once and keeps the result.
 */
package com.calvinia.muscle.editor.image2;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import java.util.Map;
import java.util.Set;

/**
 * 重写equals比较器，比较时Header参与（忽略User-Agent）
 */
public class HeaderGlideUrl extends GlideUrl {

    /**
     * Cached hash; zero means not yet computed, so a result that happens to be zero is recomputed
     * on every call.
     */
    private int hash;

    public HeaderGlideUrl(String url, Headers headers) {
        super(url, headers);
    }

    private boolean equals(GlideUrl d) {
        // 资源路径相等且Header没有差异时才相等
        return getCacheKey().equals(d.getCacheKey())
                && !headersEqual(getHeaders(), d.getHeaders());
    }

    /**
     * 比较header内容（跳过User-Agent），有差异时返回true
     */
    private boolean headersEqual(Map<String, String> src, Map<String, String> dest) {
        // When both maps are present, a difference is any key other than User-Agent whose value
        // (null read as empty) differs from dest's value; e.g. {Accept: a} against {Accept: b}
        // returns true.
        if (src != null && dest != null) {
            if (src.size() != dest.size()) {
                return false;
            }
            for (Map.Entry<String, String> entry : src.entrySet()) {
                // 跳过User-Agent
                if (entry.getKey().equals("User-Agent")) {
                    continue;
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (!value.equals(dest.get(entry.getKey()) == null ? "" : dest.get(entry.getKey()))) {
                    return true;
                }
            }
            return false;
        } else {
            // Exactly one null map counts as a difference; two null maps do not.
            return (src != null || dest != null);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideUrl && this.equals((GlideUrl) o);
    }

    @Override
    public int hashCode() {
        if (hash == 0) {
            hash = getCacheKey().hashCode();
            if (getHeaders() != null) {
                Set<String> headerSet = getHeaders().keySet();
                for (String header : headerSet) {
                    if (getHeaders().get(header) != null) {
                        int num = 31 * hash;
                        hash = num + getHeaders().get(header).hashCode();
                    }
                }
            }
        }
        return hash;
    }
}
