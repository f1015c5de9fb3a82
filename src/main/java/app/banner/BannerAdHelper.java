/*
 * Shows a single banner express ad inside an activity's layout, looked up by
 * ViewIds.layout_admob_banner_ad. Callers drive it through setBannerShown and refresh, and both
 * run updateVisibility. That method finds the layout again, applies the stored visibility and, the
 * first time the banner should be visible, creates the ad loader and requests an ad. A loaded ad
 * is rendered, and its listeners put the rendered view into the layout, hide the banner when the
 * user dislikes it and watch downloads for download-type ads. destroy releases the ad and drops
 * the activity, after which the update path does nothing.
 */
package app.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import app.resource.ids.ViewIds;
import app.AdManagerProvider;
import app.FilterRegistry;

import java.util.List;

public class BannerAdHelper {

    /**
     * Cleared by destroy; every method that uses it checks for null first, so calls after destroy
     * become no-ops.
     */
    private Activity activity;
    /**
     * Found again on each updateVisibility; the ad callbacks write into whichever layout was found
     * last.
     */
    private RelativeLayout bannerLayout;
    private boolean hasActiveDownload = false;
    /**
     * The requested visibility, kept apart from the view so that updateVisibility can reapply it
     * to a freshly found layout; it starts as VISIBLE.
     */
    private int visibility = View.VISIBLE;
    /**
     * Stays null until the first visible update; because updateVisibility only loads while this is
     * null, one helper sends at most one ad request.
     */
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;
    /**
     * Set just after render is requested; the render callbacks log the milliseconds elapsed since
     * this time.
     */
    private long renderStartTime = 0;

    public BannerAdHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs both the layout and the loader, and returns quietly without either. It clears old
     * views first, then asks for one ad of the given accepted size with the PRELOAD load type.
     */
    private void loadAd(String codeId, int expressViewWidth, int expressViewHeight) {
        if (bannerLayout == null || adNative == null)
            return;
        bannerLayout.removeAllViews();
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId).
                setAdCount(1).
                setExpressViewAcceptedSize(expressViewWidth, expressViewHeight).
                setAdLoadType(TTAdLoadType.PRELOAD).build();
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("TTBannerAdHelper", "onError: " + message);
                // A failed load leaves the layout empty rather than showing an old ad.
                bannerLayout.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.e("TTBannerAdHelper", "onNativeExpressAdLoad: ");
                // A null or empty result is ignored, and expressAd keeps its previous value.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                expressAd = ads.get(0);
                // 30 * 1000 gives 30000, which is passed as the slide interval.
                expressAd.setSlideIntervalTime(30 * 1000);
                // renderAd works on the expressAd field, so the assignment above must come first.
                renderAd();
                bindAdListeners(expressAd);
                renderStartTime = System.currentTimeMillis();
            }
        });
    }

    private void bindAdListeners(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.e("TTBannerAdHelper", "onAdClicked: " + type);
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.e("TTBannerAdHelper", "onAdShow: " + type);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - renderStartTime));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - renderStartTime));
                //返回view的宽高 单位 dp
                bannerLayout.removeAllViews();
                bannerLayout.addView(view);

            }
        });
        // Dislike handling is set for each loaded ad while an activity is held; the download
        // listener below is added only for download-interaction ads.
        setupDislike(ad);

        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Flips the flag on the first progress report; later reports leave it true.
                if (!hasActiveDownload) {
                    hasActiveDownload = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.e("TTBannerAdHelper", "loadExpressAd: " + appName);
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }

    private void setupDislike(TTNativeExpressAd ad) {
        if (activity == null)
            return;
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean isEnforce) {
                // An empty reason counts as no choice and leaves the banner up. Otherwise the
                // banner is cleared and stored as GONE, so later refresh calls keep it hidden
                // until setBannerShown(true).
                if (!TextUtils.isEmpty(value)) {
                    bannerLayout.removeAllViews();
                    setVisibility(View.GONE);
                    updateVisibility();
                }
            }

            @Override
            public void onCancel() {
                Log.e("TTBannerAdHelper", "onSelected: onCancel");
            }
        });
    }

    private void createAdNative2() {
        if (activity == null)
            return;
        adNative = AdManagerProvider.getAdManager().createAdNative(activity);
    }

    private void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    private void updateVisibility() {
        if (activity == null) {
            return;
        }
        // Looked up on every call, so the helper follows whatever view currently carries that id.
        bannerLayout = activity.findViewById(ViewIds.layout_admob_banner_ad);

        // Loading starts only when the banner should show, a layout exists and no loader has been
        // made yet. createAdNative2 must run first, because loadAd returns early without a loader.
        if (visibility == View.VISIBLE && bannerLayout != null && adNative == null) {
            createAdNative2();
            // Width and height are read from the FilterRegistry fields as they stand at this call.
            loadAd("949605476", FilterRegistry.width, FilterRegistry.height);
        }

        if (bannerLayout != null) {
            bannerLayout.setVisibility(visibility);
        }
    }

    public void destroy() {
        if (expressAd != null)
            expressAd.destroy();

        // With the activity gone, later refresh and setBannerShown calls do nothing.
        this.activity = null;
    }

    public void refresh() {
        updateVisibility();
    }

    /**
     * true maps to VISIBLE and false to GONE rather than INVISIBLE, so a hidden banner takes no
     * space.
     */
    public void setBannerShown(boolean isShown) {
        setVisibility(isShown ? View.VISIBLE : View.GONE);
        updateVisibility();
    }

    /**
     * Does nothing until an ad has loaded.
     */
    public void renderAd() {
        if (expressAd != null) {
            expressAd.render();
        }
    }
}
