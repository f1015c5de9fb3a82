/*
 * Decides when and where CdnManager should move to another CDN host. Errors reported through
 * onRequestError are filtered and counted, and a main-thread timer clears the count every 30 s, so
 * a switch needs ten counted errors between resets. A switch first walks the local host list
 * parsed from an asset, then backup hosts fetched from do.json, and usedCdns makes each host get
 * tried once. When both lists run out, the first exhaustion changes the user agent and clears the
 * used set for another pass. The second marks everything failed and tells the listener.
 */
package app.cdn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.EncryptShaderUtil;
import com.prilaren.utils.JsonUtil;
import com.prilaren.utils.NetworkUtils;

import app.debug.event.DebugEventTracker;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 用于CdnManager的CDN自动切换管理
 */
class CdnSwitcher {
    private static final String TAG = "f.g.h.c";
    private String userAgent;
    /**
     * Volatile because the network callback sets it; the first non-empty do.json wins and later
     * ones are ignored.
     */
    private volatile boolean doJsonLoaded = false;
    private List<CdnHost> localCdnList;
    /**
     * Filled from do.json; stays null until a download succeeds.
     */
    private List<CdnHost> remoteCdnList;
    /**
     * Hosts already tried from either list, matched by identity since CdnHost does not override
     * equals.
     */
    private List<CdnHost> usedCdns = new ArrayList<>();
    /**
     * Lets handleCdnExhausted allow one extra pass before it declares failure.
     */
    private boolean userAgentRotated = false;
    private CdnSwitchListener listener;
    private CountDownTimer resetTimer;
    /**
     * allFailed stops counting in onRequestError, while allServicesFailed is what isAllFailed
     * reports; both are set together.
     */
    private boolean allFailed = false;
    private boolean doJsonRequested = false;
    private Handler handler;
    /**
     * errorCountLock guards errorCount against the timer's reset on the main thread; failLock
     * guards doJsonFailCount updates made from request callbacks.
     */
    private final Object errorCountLock = new Object();
    private final Object failLock = new Object();
    // 错误计数
    private volatile int errorCount = 0;
    private volatile int doJsonFailCount = 0;
    // debug才用到
    private int totalErrorCount = 0;
    // 所有备用服务器都访问失败
    private volatile boolean allServicesFailed = false;

    /**
     * 构造CdnSwitcher，并获取本地备用列表
     */
    CdnSwitcher() {
        // Loads the local list, makes the first user agent and starts the 30 s reset timer, whose
        // start is posted to the main thread.
        getLocalCdnList();
        generateUserAgent();
        startResetTimer();
    }

    /**
     * 设置切换监听器
     */
    void setListener(CdnSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * 发生错误，进行处理，一定时间不发生错误则重制错误计数
     *
     * @param e IOException
     */
    synchronized void onRequestError(IOException e, int errorCode) {
        // The exception is mapped only when no code was given; an exception of an unlisted type
        // maps to -1.
        if (e != null && errorCode <= 0) {
            errorCode = mapErrorCode(e);
            Log.e(TAG, "requestError: " + String.valueOf(e.getClass()));
        }

        // 没有网络，返回空，不进行处理，不计入总的错误计数
        if (!isNetworkConnected()) {
            return;
        }

        // Counted codes are non-negative, not 404 and outside 200–299. A 500 or a mapped 10002 is
        // counted, while 404, 204 and -1 return here.
        if (errorCode != 404 && (errorCode < 200 || errorCode >= 300) && errorCode >= 0) {
        } else {
            return;
        }
        // 所有服务器都尝试失败了
        if (allFailed) {
            return;
        }

        // 总的错误计数，用以统计测试
        if (CdnManager.debugMode) {
            Log.e(TAG, "count:" + (totalErrorCount++) + "--errorCode:" + errorCode);
        }

        synchronized (errorCountLock) {
            errorCount++;
        }

        // Fewer than ten errors since the last reset or switch do nothing more; the tenth error
        // within one 30 s window goes on to switch.
        if (errorCount < 10) {
            return;
        }

        // 优先切换回本地CDN
        if (switchToLocalCdn()) {
            // 重置回退计时器
            startResetTimer();
        } else {
            // 切换到在线备用CDN
            if ((remoteCdnList == null || remoteCdnList.isEmpty())) {
                // 尝试从服务器获取备用配置列表do.json
                if (!doJsonRequested) {
                    // Requested only once. errorCount stays at ten or more, so the next counted
                    // error comes back to this point, and once do.json has arrived it takes the
                    // remote-list branch.
                    requestDoJson();
                } else {
                    // 迭代所有的本地地址，全部请求失败，“开启”错误弹窗
                    if (doJsonFailCount >= localCdnList.size()) {
                        if (CdnManager.debugMode) {
                            Log.e(TAG, "所有源服务下载本应用备份do.json失败");
                        }
                        handleCdnExhausted();
                    }
                }
            } else {
                if (!switchToBackupCdn()) {
                    // 到最后都是失败，“开启”错误弹窗
                    handleCdnExhausted();
                } else {
                    // 重置回退计时器
                    startResetTimer();
                }
            }
        }
    }

    /**
     * Posted to the main thread like startResetTimer, so the cancel runs after any start still
     * queued.
     */
    private void cancelResetTimer() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resetTimer != null) {
                    resetTimer.cancel();
                    resetTimer = null;
                }
            }
        });
    }

    /**
     * 从服务器获取支援的CDN列表
     */
    private void requestDoJson() {
        // Sends one GET per non-null local host to its dispatch URL (or the test base) + the self
        // name + "/gzy/do.json", with the current milliseconds as the v parameter.
        DebugEventTracker.logEvent("DownloadError_jsonorigin");
        doJsonRequested = true;
        List<CdnHost> hosts = getLocalCdnList();
        for (CdnHost host : hosts) {
            if (host == null) {
                continue;
            }
            String url = (CdnManager.useTestHost ? CdnManager.testBaseUrl : host.dispatchUrl) + CdnManager.getInstance().getSelfName() +
                    "/gzy/do.json?v=" + System.currentTimeMillis();
            NetworkClient.getInstance().get(url, new NetworkClient.MessageListener() {
                @Override
                public void onSuccess(String jsonString) {
                    if (!TextUtils.isEmpty(jsonString)) {
                        if (!doJsonLoaded) {
                            // Parsed straight into CdnHost objects through their dis, src and name
                            // keys.
                            remoteCdnList = JsonUtil.parseList(jsonString, ArrayList.class,
                                    CdnHost.class);
                            doJsonLoaded = true;
                            if (CdnManager.debugMode) {
                                Log.e(TAG, "do.json下载成功");
                            }
                        }
                    }
                }

                @Override
                public void onError(HttpError httpError, String errorMsg) {
                    if (CdnManager.debugMode) {
                        Log.e(TAG, "do.json下载失败");
                    }
                    synchronized (failLock) {
                        // Counted under failLock so that concurrent failure callbacks do not lose
                        // increments.
                        doJsonFailCount++;
                    }
                }
            });
        }
    }

    /**
     * 将Exception映射成自定义Error Code
     *
     * @param e Exception
     * @return 自定义ErrorCode (-1, 1000x)
     */
    private int mapErrorCode(IOException e) {
        // Starts at -1, the value left for any IOException type not listed below.
        int errorCode = -1;
        // SocketTimeoutException is not a SocketException subclass, so it reaches its own branch.
        if (e instanceof SocketException) {
            errorCode = 10001;
        } else if (e instanceof SocketTimeoutException) {
            errorCode = 10002;
        } else if (e instanceof UnknownServiceException) {
            errorCode = 10003;
        } else if (e instanceof HttpRetryException) {
            errorCode = 10004;
        } else if (e instanceof ProtocolException) {
            errorCode = 10005;
        }

        return errorCode;
    }

    /**
     * 从本地资源文件获取本地CDN列表
     *
     * @return CDN列表
     */
    private List<CdnHost> getLocalCdnList() {
        // Parses again whenever the list is null or empty; in debug mode ad.json is still read,
        // but ad_test.json is the one used.
        if (localCdnList == null || localCdnList.isEmpty()) {
            String json = EncryptShaderUtil.instance.getShaderStringFromAsset("ad.json");
            String json1 = CdnManager.debugMode ?
                    EncryptShaderUtil.instance.getShaderStringFromAsset("ad_test.json") : json;
            localCdnList = JsonUtil.parseList(json1, ArrayList.class, CdnHost.class);
        }

        // A failed parse leaves an empty list, so callers can iterate without null checks.
        if (localCdnList == null) {
            localCdnList = new ArrayList<>();
        }

        return localCdnList;
    }

    /**
     * 按分组名称选取本地CDN，找不到时按地区返回默认CDN
     */
    CdnHost pickCdn(String category) {
        // An empty category defaults to "gzy".
        if (TextUtils.isEmpty(category)) {
            category = "gzy";
        }

        List<CdnHost> cdnList = getLocalCdnList();
        // Returns the first host whose name equals the category exactly.
        for (CdnHost host : cdnList) {
            if (category.equals(host.name)) {
                return host;
            }
        }

        // With no match, China region or domestic gets ALIYUN_HOST and anything else GZY_HOST, so
        // the result is never null.
        boolean useOverseas = NetworkUtils.isChinaRegion() || NetworkUtils.isDomestic();
        return useOverseas ? CdnHost.ALIYUN_HOST : CdnHost.GZY_HOST;
    }

    /**
     * 获取User-Agent
     */
    String getUserAgent() {
        // Generates an agent only when empty; otherwise the same agent is returned until
        // handleCdnExhausted changes it.
        if (TextUtils.isEmpty(userAgent)) {
            generateUserAgent();
        }
        return userAgent;
    }

    /**
     * 当前下载地址循环一遍都无法下载时返回true
     */
    public boolean isAllFailed() {
        return allServicesFailed;
    }

    /**
     * 启动定时器，以退回到优先下载模式
     */
    private void startResetTimer() {
        // The handler is bound to the main looper, so the timer is created, ticks and is cancelled
        // on the main thread whatever thread reports errors.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 在主线程直接取消旧计时器
                if (resetTimer != null) {
                    resetTimer.cancel();
                    resetTimer = null;
                }

                // 定时器定义计时间隔，30s重制下
                resetTimer = new CountDownTimer(Long.MAX_VALUE, (long) (0.5f * 60 * 1000)) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        synchronized (errorCountLock) {
                            errorCount = 0;
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                resetTimer.start();
            }
        });
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) AppContext.context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Reports connected only when an active network exists and is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * 产生User-Agent
     */
    private void generateUserAgent() {
        // A random UUID without dashes gives 32 hex characters, followed by a space and a fixed
        // product token.
        userAgent = UUID.randomUUID().toString().replace("-", "") + " Xiaochaihu/1.0.20201228";
        if (CdnManager.debugMode) {
            userAgent += " okhttp";
        }
    }

    /**
     * 首次调用时将错误计数清零并更换user-agent，再次调用时标记全部失败并通知监听者
     */
    private void handleCdnExhausted() {
        // The first exhaustion gives the hosts one more pass with a new agent; the second is
        // final.
        if (!userAgentRotated) {
            synchronized (errorCountLock) {
                errorCount = 0;
            }
            generateUserAgent();
            // 将之前取得状态清空
            usedCdns.clear();
            userAgentRotated = true;
            if (CdnManager.debugMode) {
                Log.e(TAG, "切换User-Agent:" + userAgent);
            }
        } else {
            // From here, allFailed makes onRequestError return, and CdnManager stops forwarding
            // errors once isAllFailed is true.
            DebugEventTracker.logEvent("DownloadError_popup");
            // 相关计时器清空
            cancelResetTimer();
            // 通知切换监听者
            allFailed = true;
            if (CdnManager.debugMode) {
                Log.e(TAG, "所有CDN服务失败，请弹窗");
            }
            allServicesFailed = true;
            if (listener != null) {
                listener.onExhausted();
            }
        }
    }

    /**
     * 切换到在线备份服务器
     *
     * @return 没有切换成功返回false，反之返回true
     */
    private boolean switchToBackupCdn() {
        // Takes the first remote host not yet used, records it, clears the count and notifies the
        // listener; returns false once every remote host has been used.
        if (remoteCdnList != null && !remoteCdnList.isEmpty()) {
            // 切换到未使用过的在线备用
            for (CdnHost backupCdn : remoteCdnList) {
                if (!usedCdns.contains(backupCdn)) {
                    usedCdns.add(backupCdn);
                    if (CdnManager.debugMode) {
                        Log.e(TAG, "切换本地线上备份CDN：" + backupCdn.srcUrl);
                    }
                    synchronized (errorCountLock) {
                        errorCount = 0;
                    }
                    if (listener != null) {
                        listener.onSwitch(backupCdn);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 切换到优选CDN
     *
     * @return 没有切换成功返回false，反之返回true
     */
    private boolean switchToLocalCdn() {
        if (getLocalCdnList() == null) {
            return false;
        }

        // Local hosts are tried in list order, each once per pass; a switch resets errorCount, so
        // ten more errors are needed before the next switch.
        for (CdnHost localCdn : getLocalCdnList()) {
            if (!usedCdns.contains(localCdn)) {
                usedCdns.add(localCdn);
                DebugEventTracker.logEvent("DownloadError_transCDN_" + localCdn.name);
                if (CdnManager.debugMode) {
                    Log.e(TAG, "切换本地CDN：" + localCdn.srcUrl);
                }
                synchronized (errorCountLock) {
                    errorCount = 0;
                }
                if (listener != null) {
                    listener.onSwitch(localCdn);
                }
                return true;
            }

        }
        return false;
    }

    /**
     * CDN切换处理监听者
     */
    interface CdnSwitchListener {

        /**
         * 切换到新CDN时调用
         */
        void onSwitch(CdnHost newHost);

        /**
         * 全部CDN试过了都不成功是调用
         */
        void onExhausted();

    }
}
