/*
 * A plain CDN host record holding a name, a dispatch URL and a source URL, read from the JSON keys
 * name, dis and src, plus two built-in hosts.
 */
package app.cdn;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * CDN服务器的基本信息
 */
public final class CdnHost {
    /**
     * Aliyun服务器
     */
    public static final CdnHost ALIYUN_HOST = new CdnHost(
            "https://resdispatch.resource-cn.example/",
            "https://res.resource-cn.example/", "aliyun");
    /**
     * 自有服务器
     */
    public static final CdnHost GZY_HOST = new CdnHost(
            "https://dispatch.resource-com.example/",
            "https://src.resource-com.example/", "gzy");

    /**
     * CDN的名称
     */
    @JsonProperty("name")
    public String name;
    /**
     * 分配服务器URL
     */
    @JsonProperty("dis")
    public String dispatchUrl;

    /**
     * 资源服务器URL
     */
    @JsonProperty("src")
    public String srcUrl;

    /**
     * Lets the JSON mapper create an instance before it fills the public fields.
     */
    public CdnHost() {
    }

    public CdnHost(String dispatchUrl, String srcUrl, String name) {
        this.dispatchUrl = dispatchUrl;
        this.srcUrl = srcUrl;
        this.name = name;
    }


}
