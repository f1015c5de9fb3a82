/*
 * Chooses CDN base URLs for two resource paths, "self" and "other", and builds download URLs that
 * carry cached version numbers. init sets up a CdnSwitcher whose switches feed applyHost. It then
 * restores online URLs saved in shared preferences or picks a host from the default group, loads
 * saved version files and fetches fresh version files for each configured name. A successful self
 * version fetch triggers a fetch of a host config, whose dispatch and src hosts are saved and
 * applied. onRequestError filters failures down to these CDN URLs and hands them to the switcher,
 * which decides when to move to another host.
 */
package app.cdn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CdnManager {

    /**
     * 是否开启debug模式
     */
    public static boolean debugMode;

    /**
     * 是否使用测试host
     */
    public static boolean useTestHost;
    /**
     * 测试服务器地址
     */
    public static String testBaseUrl = "http://203.0.113.13/manlook_test/";

    /**
     * Created lazily by getInstance; init must run before the URLs can be used, since the four URL
     * fields stay null until a host is applied.
     */
    private static CdnManager instance;
    private final String TAG = CdnManager.class.getName();
    /**
     * Null until init; onRequestError and getUserAgent check for that.
     */
    private CdnSwitcher retryManager;
    /**
     * Starts as GZY_HOST; applyHost replaces it, and the fetch error paths reapply it.
     */
    private CdnHost currentHost = CdnHost.GZY_HOST;
    /**
     * The names are the gzy names cut at the first dot; applyHost rebuilds the URL fields below
     * from them as host URL + name + "/".
     */
    private String otherName;
    private String otherSrcUrl;
    private String otherDispatchUrl;
    private String selfName;
    private String selfSrcUrl;
    private String selfDispatchUrl;
    /**
     * Parsed version files that map a file name to its version; buildUrl appends that version as
     * ?v=. Null when no file was saved or it failed to parse.
     */
    private JsonObjectWrapper selfVersion = null;
    private JsonObjectWrapper otherVersion = null;
    /**
     * Fixed at init. It is true outside debug mode when NetworkUtils reports domestic or China
     * region, and then getActiveHost ignores currentHost and returns ALIYUN_HOST.
     */
    private boolean useOverseas;

    /**
     * Time of the last error accepted by onRequestError, used to drop any error that arrives
     * within 30 ms of it.
     */
    private long lastErrorTime;

    private ExhaustedCallback exhaustedCallback;

    private CdnManager() {

    }

    /**
     * 初始化CDN管理器
     *
     * @param selfGzyName  自己的CDN的路径
     * @param otherGzyName 其它的CDN的路径
     * @param defaultGroup CDN缺省的分组
     */
    public void init(String selfGzyName, String otherGzyName, String defaultGroup,
                     LoadCallback listener, FetchCallback fetchCallback) {
        // The switcher must exist before pickCdn below and before any error is reported; its
        // onSwitch recomputes all four URLs.
        retryManager = new CdnSwitcher();
        retryManager.setListener(new CdnSwitcher.CdnSwitchListener() {
            @Override
            public void onSwitch(CdnHost newHost) {
                applyHost(newHost);
            }

            @Override
            public void onExhausted() {
                if (exhaustedCallback != null) {
                    exhaustedCallback.onExhausted();
                }
            }
        });

        // With both names empty nothing more is set up, though the switcher above is already in
        // place.
        if (TextUtils.isEmpty(selfGzyName) && TextUtils.isEmpty(otherGzyName)) {
            Log.e(TAG, "CDN资源服务器所需的gzyName没有配置，请检查！如果确实不需要，请忽略。");
            return;
        }

        useOverseas = !debugMode && (NetworkUtils.isDomestic() || NetworkUtils.isChinaRegion());
        // baseName keeps the text before the first dot, so "abc.json" becomes "abc".
        otherName = baseName(otherGzyName);
        selfName = baseName(selfGzyName);

        // 加载本地在线url
        String localOnlineDispatch = readPreference("online_dispatch_url");
        String localOnlineSrc = readPreference("online_src_url");
        // Both saved URLs must be present; saveAndApplyUrls then writes them back and applies them
        // as a host named online_url.
        if (!TextUtils.isEmpty(localOnlineDispatch) && !TextUtils.isEmpty(localOnlineSrc)) {
            // 本地存在url，直接使用
            saveAndApplyUrls(localOnlineDispatch, localOnlineSrc);
        } else {
            // 本地不存在url，使用默认分组
            CdnHost host = retryManager.pickCdn(defaultGroup);
            if (host != null) {
                applyHost(host);
            }
        }

        // 加载本地保存的版本信息
        if (listener != null) {
            // With a listener, the version files are read on a background thread and the listener
            // is told when that is done; otherwise they are read before init returns.
            loadSavedVersionsAsync(listener);
        } else {
            loadSavedVersions();
        }

        // 请求最新的版本信息
        if (!TextUtils.isEmpty(selfName)) {
            // Each configured name gets its own version request; only the self request goes on to
            // fetch the host config.
            fetchVersionInfo(true, fetchCallback);
        }
        if (!TextUtils.isEmpty(otherName)) {
            fetchVersionInfo(false, fetchCallback);
        }

    }

    /**
     * 获取CDN的单例
     */
    public static CdnManager getInstance() {
        // Double-checked creation under the class lock, so concurrent first callers share one
        // instance.
        if (instance == null) {
            synchronized (CdnManager.class) {
                if (instance == null) {
                    instance = new CdnManager();
                }
            }
        }

        return instance;
    }

    /**
     * 网络请求时发生错误，通知CDN管理器进行容灾切换
     *
     * @param e         IOException
     * @param errorCode errorCode<=0的情况下，会根据Exception自动转换至自定义ErrorCode
     */
    public void onRequestError(IOException e, int errorCode, String url) {
        // 强制约束请求异常每30ms处理一次
        if (System.currentTimeMillis() - lastErrorTime < 0.03f * 1000) return;
        // 0.03f * 1000 gives 30 ms. An error 10 ms after the last accepted one is dropped, and the
        // timestamp is not updated.
        lastErrorTime = System.currentTimeMillis();

        // Nothing to do before init or after the switcher has given up.
        if (retryManager == null || retryManager.isAllFailed()) return;

        // 过滤掉非selfSrcUrl，selfDispatchUrl，otherSrcUrl，otherDispatchUrl的异常（比如统计，内购，看广告等的请求）
        boolean needHandle = TextUtils.isEmpty(url) || (
                (selfDispatchUrl != null && url.contains(selfDispatchUrl)) || (selfSrcUrl != null && url.contains(selfSrcUrl))
                        || (otherDispatchUrl != null && url.contains(otherDispatchUrl)) || (otherSrcUrl != null && url.contains(otherSrcUrl)));
        // An empty url counts as a CDN failure; any other url must contain one of the four current
        // CDN prefixes.
        if (needHandle) {
            if (retryManager != null) {
                if (retryManager.isAllFailed()) return;
                retryManager.onRequestError(e, errorCode);
            }
        }
    }

    private void applyHost(CdnHost host) {
        currentHost = host;
        // 设置otherDispatchUrl
        otherDispatchUrl = getActiveHost().dispatchUrl + otherName + "/";
        selfDispatchUrl = getActiveHost().dispatchUrl + selfName + "/";
        // 设置otherSrcUrl
        otherSrcUrl = getActiveHost().srcUrl + otherName + "/";
        selfSrcUrl = getActiveHost().srcUrl + selfName + "/";
    }

    /**
     * 保存在线dispatch和src地址到本地并应用到当前使用的CDN实例
     */
    private void saveAndApplyUrls(String dispatchUrl, String srcUrl) {
        // Empty values are ignored, leaving both the preferences and the current host unchanged.
        if (!TextUtils.isEmpty(dispatchUrl) && !TextUtils.isEmpty(srcUrl)) {
            savePreference("online_dispatch_url", dispatchUrl);
            savePreference("online_src_url", srcUrl);
            applyHost(new CdnHost(dispatchUrl, srcUrl, "online_url"));
        }
    }

    /**
     * JSON内容回调
     */
    private interface JsonCallback {
        void onJson(String json);
    }

    /**
     * 通用JSON请求方法
     */
    private void fetchConfig(String filePath, JsonCallback callback) {
        // Resolved through buildUrl against the self src prefix, so any saved version for filePath
        // is appended.
        String url = buildUrl(true, filePath);
        NetworkClient.getInstance().get(url, new NetworkClient.MessageListener() {
            @Override
            public void onSuccess(String json) {
                if (callback != null) {
                    callback.onJson(json);
                }
            }

            @Override
            public void onError(HttpError httpError, String errorMsg) {
                // On failure the current host is applied again, which rebuilds the four prefixes
                // unchanged.
                applyHost(currentHost);
            }
        });
    }

    private void fetchCdn2Config() {
        // Debug mode reads the test config file instead of the gzy one.
        String filePath = debugMode ? "cdn2_test.json" : "gzy/cdn2.json";
        fetchConfig(filePath, new JsonCallback() {
            @Override
            public void onJson(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("dispatch") && jsonObject.has("src")) {
                        String dispatch = jsonObject.getString("dispatch");
                        String src = jsonObject.getString("src");
                        if (!TextUtils.isEmpty(dispatch) && !TextUtils.isEmpty(src)) {
                            String fullDispatch = String.format("https://%s/", dispatch);
                            String fullSrc = String.format("https://%s/", src);
                            saveAndApplyUrls(fullDispatch, fullSrc);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure falls through to reapplying the current host, as missing or
                    // empty keys do.
                    e.printStackTrace();
                }
                // json不存在时，回退到本地配置
                applyHost(currentHost);
            }
        });
    }

    /**
     * 从内部存储异步获取用户版本信息以及在线版本信息
     */
    private void loadSavedVersionsAsync(final LoadCallback listener) {
        // Runs off the calling thread. The version fields are written from this thread and the
        // listener is called on it, with true and null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(selfName)) {
                    selfVersion = loadVersionFile("saved_self_v.json");
                }
                if (!TextUtils.isEmpty(otherName)) {
                    otherVersion = loadVersionFile("saved_other_v.json");
                }

                if (listener != null) {
                    listener.onResult(true, null);
                }
            }
        }).start();
    }

    /**
     * Keeps the part before the first dot; a name without a dot is returned whole, and null stays
     * null.
     */
    private String baseName(String otherGzyName) {
        if (otherGzyName == null) return null;
        return otherGzyName.split("\\.")[0];
    }

    private CdnHost getActiveHost() {
        // A new test host is built on each call, with testBaseUrl as both of its URLs.
        if (useTestHost) return new CdnHost(testBaseUrl, testBaseUrl, "test");
        return useOverseas ? CdnHost.ALIYUN_HOST : currentHost;
    }

    /**
     * 读取SharedPreference
     *
     * @param name key值
     * @return value
     */
    private String readPreference(String name) {
        String value = null;
        // Uses the same preference file as savePreference; a missing key gives null.
        SharedPreferences sp = AppContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        if (sp != null) {
            value = sp.getString(name, null);
        }
        return value;
    }

    /**
     * 读取缓存的版本号
     *
     * @param name 版本号缓存项名称
     * @return version
     */
    private JsonObjectWrapper loadVersionFile(String name) {
        JsonObjectWrapper jsonObject = null;
        // Reads the whole file into a buffer sized by available(). It returns null when the file
        // is missing, unreadable, empty or not a JSON object.
        String filePath = AppContext.context.getFilesDir().getAbsolutePath() + "/" + name;
        File F = new File(filePath);
        if (!F.exists()) {
            return jsonObject;
        }

        String json = null;
        try {
            FileInputStream fis = new FileInputStream(F);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            json = new String(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(json)) {
            JSONObject tmp = null;
            try {
                tmp = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tmp != null) {
                jsonObject = new JsonObjectWrapper(tmp);
                return jsonObject;
            }
        }

        return null;
    }

    /**
     * 从内部存储获取用户版本信息以及在线版本信息
     */
    private void loadSavedVersions() {
        if (!TextUtils.isEmpty(selfName)) {
            selfVersion = loadVersionFile("saved_self_v.json");
        }
        if (!TextUtils.isEmpty(otherName)) {
            otherVersion = loadVersionFile("saved_other_v.json");
        }
    }

    /**
     * 写出版本号文件到内部存储
     *
     * @param jsonString json格式的版本号
     * @param name       缓存项目的名称
     */
    private void writeVersionFile(String jsonString, String name) {
        try {
            String filePath = AppContext.context.getFilesDir().getAbsolutePath() + "/" + name;
            // Overwrites the file through FileUtils.createFile; I/O failures are only logged.
            FileOutputStream fos = new FileOutputStream(FileUtils.createFile(filePath));
            fos.write(jsonString.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入SharedPreference
     *
     * @param name  key值
     * @param value value
     */
    private void savePreference(String name, String value) {
        SharedPreferences sp = AppContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        if (sp != null) {
            // apply() updates memory at once and writes to disk in the background.
            sp.edit().putString(name, value).apply();
        }
    }

    /**
     * 从网络请求版本号文件
     *
     * @param self     是否请求自己的CDN
     * @param callback 请求结果回调
     */
    public void fetchVersionInfo(final boolean self, final FetchCallback callback) {
        // Needs the matching src prefix to have been set by applyHost; the file is always
        // gzy/v.json under it.
        String url = (self ? selfSrcUrl : otherSrcUrl) + "gzy/v.json";

        // The query value changes only as time passes, so caches may serve the same copy in
        // between. Without a callback, milliseconds / 1,000,000 changes every 1000 s, so
        // 250,000,000 ms gives 250. With a callback it divides by 100,000, changing every 100 s
        // and giving 2500.
        long questUrlInterval = System.currentTimeMillis() / 1000000;
        if (callback != null) {
            questUrlInterval = System.currentTimeMillis() / 100000;
        }
        url = String.format("%s?v=%s", url, questUrlInterval + "");

        NetworkClient.getInstance().get(url, new NetworkClient.MessageListener() {
            @Override
            public void onSuccess(String jsonString) {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject versionJsonObject = null;
                    try {
                        versionJsonObject = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a body that parses as a JSON object is saved and used; an empty body,
                    // bad JSON or an HTTP error reports false with null.
                    if (versionJsonObject != null) {

                        // 写入本地内部存储
                        String fileName = self ? "saved_self_v.json" : "saved_other_v.json";
                        // The raw text is cached so that loadVersionFile can restore it on the
                        // next start.
                        writeVersionFile(jsonString, fileName);

                        // 回调
                        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(versionJsonObject);
                        if (self) {
                            selfVersion = jsonObjectWrapper;
                            // The host config is fetched only after a self version arrives, so its
                            // URL can carry the new version.
                            fetchCdn2Config();
                        } else {
                            otherVersion = jsonObjectWrapper;
                        }

                        if (callback != null) {
                            callback.onResult(true, jsonObjectWrapper);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false, null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }

            @Override
            public void onError(HttpError httpError, String errorMsg) {
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    public String getSelfName() {
        return selfName;
    }

    /**
     * 返回url地址
     *
     * @param self     self urls
     * @param fileName fileName
     * @return urls
     */
    public String buildUrl(boolean self, String fileName) {
        // fileName must not be null; after trimming, an empty name returns null.
        fileName = fileName.trim();
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else if (useTestHost) {
            // The test host leaves out the version query entirely.
            return testBaseUrl + fileName;
        } else {
            String baseUrl = (self ? selfSrcUrl : otherSrcUrl) + fileName;
            if (self) {
                // The version is looked up with the trimmed file name as key, so "a.png" with
                // {"a.png":"7"} gives the src prefix + "a.png?v=7". Without a match the plain URL
                // is returned.
                if (selfVersion != null && selfVersion.hasKey(fileName)) {
                    baseUrl = String.format("%s?v=%s", baseUrl, selfVersion.optString(fileName));
                }
                return baseUrl;
            } else {
                if (otherVersion != null && otherVersion.hasKey(fileName)) {
                    baseUrl = String.format("%s?v=%s", baseUrl, otherVersion.optString(fileName));
                }
                return baseUrl;
            }
        }
    }

    /**
     * 获取User-Agent
     *
     * @return 用户代理
     */
    public String getUserAgent() {
        // Before init there is no switcher, so each call makes a new random agent instead of a
        // stable one.
        if (retryManager != null) {
            return retryManager.getUserAgent();
        } else {
            return UUID.randomUUID().toString().replace("-", "") + " Xiaochaihu/1.0.20201228";
        }
    }

}
