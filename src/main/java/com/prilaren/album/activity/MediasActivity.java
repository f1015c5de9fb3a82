/*
 * Runs a media picker screen that loads the device's images and videos on a worker thread, sorts
 * them into folders, and shows them in one or two pager fragments with a drop-down folder panel.
 * The user can pick an item, preview it, or capture a new one with the camera. Picker state lives
 * in a static map keyed by the config's stateId, so it outlives this activity. That state records
 * the current page, folder and scroll offset, and resumeState restores it after each load.
 * onCreate must run findViews, initViews and initFolderPanel in that order before loading starts.
 * A capture runs openCamera, then onActivityResult, then scanPath, then a reload, and
 * checkCameraResult then finishes with the new file.
 */
package com.prilaren.album.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import com.prilaren.album.R;
import com.prilaren.album.adapter.FoldersAdapter;
import com.prilaren.album.adapter.MediaFragmentPagerAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;
import com.prilaren.album.dialog.CommonTipDialog;
import com.calvinia.muscle.editor.dialog.LoadingDialog2;
import com.prilaren.album.util.AlbumAnimUtil;
import com.prilaren.album.util.AlbumFileUtil;
import com.prilaren.album.util.AlbumMediaLoader;
import com.prilaren.album.util.AlbumMediaUtil;
import com.prilaren.album.view.CustomViewPager;
import com.prilaren.album.view.SimpleAllMenusView;
import com.prilaren.album.view.SmartRecyclerView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import app.debug.event.DebugEventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.PermissionUtils;

/**
 * The protected and public hooks near the end of the class are empty or return fixed values here.
 * These include canCreate, deniedPermission, onFoldersLoaded, onPagerChanged,
 * onSingleSelectFinish, showTipDialog and hideTipDialog. Overriding them is how a subclass adds
 * gating, result handling and permission dialogs without touching the loading and camera flow.
 */
public class MediasActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in openCamera and matched in onActivityResult
     * to tell a camera return apart from other results.
     */
    private static final int CODE_REQUEST_CAMERA = 1;

    /**
     * Fragment ids for the video and image pages. They are also stored in AlbumState.lastPagerId,
     * where -1 means no page has been chosen yet.
     */
    public static final int ID_MENU_VIDEO = 1;
    public static final int ID_MENU_IMAGE = 2;
    /**
     * Shared by every instance of this activity and keyed by albumConfig.stateId. Reopening the
     * picker with the same stateId therefore gets back the same AlbumState object; clearAlbumState
     * empties the map.
     */
    private static final Map<Integer, AlbumState> STATE_MAP = new ArrayMap<>(2);
    /**
     * Set by scanPath once a captured file path is known, and read through isUsedCamera.
     */
    private boolean usedCamera;

    private RelativeLayout contentView;
    private CustomViewPager mediasPager;
    private RelativeLayout loading;
    private LoadingDialog2 loadingDialog;
    private SimpleAllMenusView simpleAllMenusView;

    /**
     * Pager order: index i here is page i of mediasPager. initViews clears and rebuilds the list,
     * and lookups by id scan it in this order.
     */
    private final List<BaseFragment> fragments = new ArrayList<>(4);
    private FoldersAdapter foldersAdapter;
    private LinearLayout foldersPanel;
    private SmartRecyclerView foldersRv;
    private AlbumMediaLoader mediaLoader;
    protected AlbumConfig albumConfig;
    private List<MediaFolder> folders;
    public AlbumState curAlbumState;
    /**
     * Path of the file or MediaStore entry handed to the camera app. It is written to the saved
     * instance state so it survives the activity being recreated while the camera is open.
     */
    private String cameraMediaPath;
    /**
     * Set true by scanPath; together with cameraMediaPath it makes checkCameraResult finish the
     * picker once the reload contains the captured file.
     */
    private boolean cameraResult;
    private boolean useAndroidQ;
    /**
     * Time of the last accepted tap, shared by singleSelectFinish and toPreview, so both draw on
     * one 1000 ms debounce window.
     */
    private long lastSelectTime;
    private CommonTipDialog commonTipDialog;

    private ImageView cameraIv;
    private LinearLayout cameraMenuLl;


    /**
     * Installed on every fragment by onSelectMedia. Scroll events go into curAlbumState so
     * resumeState can scroll back, a selection ends the picker, and a preview opens a viewer.
     */
    private final BaseFragment.MediaListListener mediaListListener = new BaseFragment.MediaListListener() {
        @Override
        public void onScroll(int position, int positionOffset) {
            // record list scroll state
            curAlbumState.visibilityPosition = position;
            curAlbumState.positionOffset = positionOffset;
        }

        @Override
        public void onSelected(int position, AlbumMedia albumMedia, View view) {
            singleSelectFinish(albumMedia);
        }

        @Override
        public void onPreview(int position, AlbumMedia albumMedia, ImageView iv) {
            toPreview(albumMedia, iv);
        }
    };

    private void changeCameraMenuVisibility(boolean isShow) {
        cameraMenuLl.setVisibility(isShow? View.VISIBLE : View.GONE);
    }

    /**
     * Ignored until the pager has an adapter with at least one page. An id with no matching
     * fragment maps to position 0 through getMenuPositionById.
     */
    private void changePager(int fragmentId) {
        if(mediasPager != null && mediasPager.getAdapter() != null && mediasPager.getAdapter().getCount() != 0) {
            mediasPager.setCurrentItem(getMenuPositionById(fragmentId));
        }
    }

    /**
     * Not given to the fragments here. Folder-name updates and the arrow icon on the top menu are
     * driven through it from the folder adapter's select listener and from
     * notifyFoldersVisibility.
     */
    private final FoldersFragment.FolderPagerListener folderOperateListener = new FoldersFragment.FolderPagerListener() {
        @Override
        public void onFolderSelect(MediaFolder mediaFolder) {
            // update folder panel select name
            simpleAllMenusView.updateFolderName(mediaFolder);
        }

        @Override
        public void onFoldersVisibilityChanged(boolean isVisible) {
            simpleAllMenusView.updateSelectIcon(isVisible);
        }
    };

    /**
     * Only acts after a capture (cameraResult) when a path exists. It looks for the media whose
     * path equals cameraMediaPath, logs a video or photo event depending on isMp4, and selects it
     * as if the user had tapped it. Returning true tells loadData to skip filling the lists,
     * because the picker is finishing.
     */
    private boolean checkCameraResult(List<AlbumMedia> albumMedias) {
        if (cameraResult && cameraMediaPath != null && albumMedias != null) {
            for (AlbumMedia albumMedia : albumMedias) {
                if (cameraMediaPath.equals(albumMedia.getPath())) {
                    if (albumMedia.isMp4()) {
                        DebugEventTracker.logVersionEvent("album_camera_video_done", "1.0");
                    } else {
                        DebugEventTracker.logVersionEvent("album_camera_photo_done", "1.1");
                    }
                    singleSelectFinish(albumMedia);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called on a worker thread from checkMediaInfo. It fills width, height and rotation degrees
     * straight from the image file, so the values reflect the file and not the MediaStore row.
     */
    private void checkImageInfo(AlbumMedia albumMedia) {
        // check image degree & size
        Size size = AlbumMediaUtil.decodeImageSize(albumMedia.getPath());
        albumMedia.width = size.getWidth();
        albumMedia.height = size.getHeight();
        albumMedia.orientation = AlbumMediaUtil.readImageDegree(albumMedia.getPath());
    }

    /**
     * Both the probing and the finish callback run on a new thread from loaderRunOn. A finish that
     * touches views must therefore switch to the UI thread itself, as toPreview does.
     */
    private void checkMediaInfo(AlbumMedia albumMedia, Runnable finish) {
        loaderRunOn(() -> {
            if (albumMedia.isVideo()) {
                checkVideoInfo(albumMedia);
            } else {
                checkImageInfo(albumMedia);
            }

            if (finish != null) {
                finish.run();
            }
        });
    }

    /**
     * Reads the frame size and the rotation tag from the video. For a 1920x1080 video tagged with
     * rotation 90, 90 % 180 is not 0, so width becomes 1080 and height 1920, which is the
     * displayed size. Missing width or height metadata makes parseInt throw; the exception is
     * printed and the fields may be left partly updated. The retriever is released in finally in
     * every case.
     */
    private void checkVideoInfo(AlbumMedia albumMedia) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(albumMedia.getPath());

            albumMedia.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            albumMedia.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int rotation = 0;
            if (null != strDuration) {
                rotation = Integer.parseInt(strDuration);
            }

            if (rotation % 180 != 0) {
                int temp = albumMedia.width;
                albumMedia.width = albumMedia.height;
                albumMedia.height = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != retriever) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops every saved picker state, so the next onCreate for any stateId starts from a fresh
     * AlbumState.
     */
    public static void clearAlbumState() {
        STATE_MAP.clear();
    }

    /**
     * Asks the package manager which activities handle the capture action and returns the first
     * one belonging to an app flagged FLAG_SYSTEM. It returns null when nothing resolves or no
     * match is a system app.
     */
    private ComponentName findSystemCamera(String action) {
        Intent intent = new Intent(action);

        // check can use the system camera app
        @SuppressLint("QueryPermissionsNeeded")
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            for (ResolveInfo info : resolveInfoList) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    String packageName = info.activityInfo.packageName;
                    String name = info.activityInfo.name;
                    return new ComponentName(packageName, name);
                }
            }
        }

        return null;
    }

    /**
     * Must run before initViews and initFolderPanel, which use these fields and look up the folder
     * views inside contentView.
     */
    private void findViews() {
        contentView = findViewById(R.id.view_content);

        mediasPager = findViewById(R.id.medias_pager);

        simpleAllMenusView = findViewById(R.id.view_top_menus_all);

        cameraIv = findViewById(R.id.iv_camera);
        cameraMenuLl = findViewById(R.id.ll_camera_menu);
    }

    /**
     * Linear search over fragments by fragmentId; returns null when no page has that id, for
     * example the video id in an image-only picker.
     */
    private BaseFragment getFragmentById(int menuId) {
        for (int i = 0; i < fragments.size(); i++) {
            if (menuId == (fragments.get(i)).fragmentId) {
                return fragments.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the pager position for an id, or 0 when none matches. For example, in an image-only
     * picker both ids resolve to position 0.
     */
    private int getMenuPositionById(int menuId) {
        for (int i = 0; i < fragments.size(); i++) {
            if (menuId == (fragments.get(i)).fragmentId) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The panel starts INVISIBLE rather than GONE, so it stays laid out. The slide animations in
     * updateFolderPanelVisibility use foldersRv.getHeight() as their offset. The adapter's select
     * listener is the one place where the chosen folder reaches the fragments and curAlbumState.
     */
    private void initFolderPanel() {
        foldersPanel = contentView.findViewById(R.id.ll_folders_panel);
        foldersRv = contentView.findViewById(R.id.rv_folders);

        // hide first
        foldersPanel.setVisibility(View.INVISIBLE);

        // config recycler view
        foldersAdapter = new FoldersAdapter();
        foldersAdapter.setUseAndroidQ(albumConfig != null && albumConfig.useAndroidQ);
        foldersRv.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        foldersRv.setHasFixedSize(true);

        // hide change animator
        ((SimpleItemAnimator) foldersRv.getItemAnimator()).setSupportsChangeAnimations(false);
        // When change is true, the panel is closed with the slide animation. In every case the
        // folder's media replace the fragments' lists, and the folder name is recorded so
        // resumeState can pick it again. The scroll offset is reset to 0 so the new list is not
        // restored to the old offset.
        foldersAdapter.setSelectListener((position, folder, change) -> {
            if (change) {
                updateFolderPanelVisibility(false, true);
            }
            // update folder panel select name
            simpleAllMenusView.updateFolderName(folder);
            // update fragment's media list
            updateFragmentData(folder);

            // record the current select folder name
            curAlbumState.lastFolderName = folder.getName();
            curAlbumState.positionOffset = 0;
            Log.e("123456", "initFolderPanel: " + folder.getName());
        });

        // hide folder panel on click
        foldersPanel.setOnClickListener(v -> updateFolderPanelVisibility(false, true));

        foldersRv.setAdapter(foldersAdapter);
    }

    /**
     * The page set follows mediaType: IMAGE gives only the image page and VIDEO only the video
     * page. Any other type gives the image page at position 0 and the video page at position 1. A
     * lastPagerId of -1 becomes that set's default page. setSaveEnabled(false) keeps the pager
     * from restoring its own position, so curAlbumState alone decides the page.
     */
    private void initViews() {
        fragments.clear();

        simpleAllMenusView.setCallBack(() ->
                updateFolderPanelVisibility(!foldersPanel.isShown(), true));

        MediaType mediaType = albumConfig.mediaType;
        if (mediaType == MediaType.IMAGE) {
            fragments.add(FoldersFragment.newInstance(ID_MENU_IMAGE, albumConfig, null));
            curAlbumState.lastPagerId = curAlbumState.lastPagerId == -1 ? ID_MENU_IMAGE : curAlbumState.lastPagerId;
        } else if (mediaType == MediaType.VIDEO) {
            fragments.add(FoldersFragment.newInstance(ID_MENU_VIDEO, albumConfig, null));
            curAlbumState.lastPagerId = curAlbumState.lastPagerId == -1 ? ID_MENU_VIDEO : curAlbumState.lastPagerId;
        } else {
            fragments.add(FoldersFragment.newInstance(ID_MENU_IMAGE, albumConfig, null));
            fragments.add(FoldersFragment.newInstance(ID_MENU_VIDEO, albumConfig, null));
            curAlbumState.lastPagerId = curAlbumState.lastPagerId == -1 ? ID_MENU_IMAGE : curAlbumState.lastPagerId;
        }

        MediaFragmentPagerAdapter adapter = new MediaFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        mediasPager.setAdapter(adapter);
        mediasPager.setSaveEnabled(false);
        mediasPager.setCurrentItem(getMenuPositionById(curAlbumState.lastPagerId));

        cameraIv.setVisibility(albumConfig.useCamera ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            DebugEventTracker.logVersionEvent("album_back", "1.0");
            onBackPressed();
        });
        // The page listener is added after the initial setCurrentItem. If it were added earlier,
        // that first selection could reach onPageSelected and clear the restored curAlbumState.
        onViewpagerChanged();
        onSelectMedia();

        onClickCameraMenus();
    }

    /**
     * Uses isShown, which also requires every ancestor to be visible, and forwards the result so
     * the top menu's arrow icon matches the panel.
     */
    private void notifyFoldersVisibility() {
        if (folderOperateListener != null) {
            if (foldersPanel != null) {
                folderOperateListener.onFoldersVisibilityChanged(foldersPanel.isShown());
            }
        }
    }

    /**
     * Ignores positions outside the fragment list and passes the fragment's id, not its position,
     * to the onPagerChanged hook.
     */
    private void notifyPagerChanged(int curPosition) {
        if (curPosition >= 0 && curPosition < fragments.size()) {
            BaseFragment curFragment = fragments.get(curPosition);
            if (curFragment != null) {
                onPagerChanged(curFragment.getFragmentId());
            }
        }
    }

    /**
     * The camera icon picks its capture type from the current page. On the video page, if the
     * camera permission is already held, it goes through the audio-checking request, whose
     * callback shows tip dialog 1. Otherwise it uses the plain request with tip dialog 0. The
     * image page always captures images. Any other page id falls back to the configured media
     * type.
     */
    private void onClickCameraMenus() {
        MediasActivityPermissionsDispatcher.MediasActivityPermissionsDispatcherCallBack callBack = () -> {
            showTipDialog(0);
        };

        cameraIv.setOnClickListener(v -> {
            DebugEventTracker.logVersionEvent("album_camera", "1.0");
            if (albumConfig.mediaType == MediaType.VIDEO) {
                DebugEventTracker.logVersionEvent("album_camera_video", "1.0");
            } else {
                DebugEventTracker.logVersionEvent("album_camera_photo", "1.1");
            }
            // A subclass can block capture here; the denial hook runs and no permission request is
            // made.
            if (deniedPermission()) {
                onPermissionDenied();
                return;
            }

            int do_photo = curAlbumState.lastPagerId;
            if (do_photo == ID_MENU_VIDEO) {
                if (PermissionUtils.hasSelfPermissions(MediasActivity.this, MediasActivityPermissionsDispatcher.PERMISSION_TAKEPHOTO)) {
                    MediasActivityPermissionsDispatcher.MediasActivityPermissionsDispatcherCallBack callBack1 = () -> showTipDialog(1);
                    MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheckAudio(MediasActivity.this, MediaType.VIDEO, callBack1);
                } else {
                    MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.VIDEO, callBack);
                }
            } else if(do_photo == ID_MENU_IMAGE){
                MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.IMAGE, callBack);
            } else {
                MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, albumConfig.mediaType, callBack);
            }
        });

        // The two entries in the camera menu always request an image or a video, whatever page is
        // showing.
        findViewById(R.id.tv_take_photo)
                .setOnClickListener(v -> MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.IMAGE, callBack));

        findViewById(R.id.tv_record_video)
                .setOnClickListener(v -> MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.VIDEO, callBack));

        findViewById(R.id.tv_menu_cancel).setOnClickListener(v -> {
            changeCameraMenuVisibility(false);
        });

        cameraMenuLl.setOnClickListener(v -> {
            changeCameraMenuVisibility(false);
        });
    }

    private void onSelectMedia() {
        for (BaseFragment fragment : fragments) {
            fragment.setMediaListListener(mediaListListener);
        }
    }

    /**
     * Each page switch wipes curAlbumState and records only the new page id. It then lets the
     * fragment refresh its thumbnails, recolours the photo and video selector, calls the
     * onPagerChanged hook, and logs which page was chosen.
     */
    private void onViewpagerChanged() {
        mediasPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment curFragment = fragments.get(position);
                curAlbumState.clear();
                curAlbumState.lastPagerId = curFragment.fragmentId;

                curFragment.checkUpdateMediasThumbnail();
                updateSelector();

                // notify the newly selected pager
                notifyPagerChanged(position);
                if (position == getMenuPositionById(ID_MENU_IMAGE)) {
                    DebugEventTracker.logVersionEvent("album_switchtophoto", "1.1");
                } else if (position == getMenuPositionById(ID_MENU_VIDEO)) {
                    DebugEventTracker.logVersionEvent("album_switchtovideo", "1.1");
                }
            }
        });
    }

    /**
     * Called from onDestroy. It hides the loading overlay and lets each fragment free its own
     * resources.
     */
    private void release() {
        showLoadingDialog(false);
        for (BaseFragment fragment : fragments) {
            fragment.release();
        }
    }

    /**
     * Taps less than 1000 ms after the last accepted tap are dropped. For example, with taps at
     * 5000, 5600 and 6100 ms, the first and last are accepted. In forResult mode the media goes
     * back through setResult; otherwise the onSingleSelectFinish hook decides what happens.
     */
    private void singleSelectFinish(AlbumMedia albumMedia) {
        if (System.currentTimeMillis() - lastSelectTime < 1000) {
            return;
        }
        lastSelectTime = System.currentTimeMillis();

        if (albumConfig.forResult) {
            onSingleResult(albumMedia);
        } else {
            onSingleSelectFinish(albumMedia);
        }
    }

    /**
     * Shares the debounce with singleSelectFinish and updates the timestamp before the null check.
     * The size and rotation are probed on a worker thread first. Only then, if the activity is
     * still alive, is the viewer opened on the UI thread.
     */
    private void toPreview(AlbumMedia albumMedia, ImageView iv) {
        if (System.currentTimeMillis() - lastSelectTime < 1000) {
            return;
        }
        lastSelectTime = System.currentTimeMillis();

        if (albumMedia == null) {
            return;
        }

        checkMediaInfo(albumMedia,
                () -> {
                    if (MediasActivity.this.isFinishing() || MediasActivity.this.isDestroyed()) {
                        return;
                    }

                    DebugEventTracker.logVersionEvent("album_preview", "1.0");
                    runOnUiThread(() -> {
                        // MP4 media opens PreviewActivity with a shared-element transition from
                        // the tapped thumbnail, using the preview_transition name. All other media
                        // opens an XPopup image viewer anchored on the same ImageView and loaded
                        // through Glide.
                        if (albumMedia.isMp4()) {
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(MediasActivity.this,
                                            iv,
                                            getString(R.string.preview_transition));
                            Intent intent = new Intent(MediasActivity.this, PreviewActivity.class);
                            intent.putExtra("media", albumMedia);
                            ContextCompat.startActivity(MediasActivity.this, intent, options.toBundle());
                        } else {
                            XPopup.Builder builder = new XPopup.Builder(iv.getContext());
                            builder.isDestroyOnDismiss(true);
                            builder.asImageViewer(
                                            iv,
                                            albumMedia.getPath(),
                                            false,
                                            Color.parseColor("#f1f1f1"),
                                            -1,
                                            0,
                                            false,
                                            Color.parseColor("#000000"),
                                            new SmartGlideImageLoader(true,
                                                    R.drawable.album_bg_dialog_explain),
                                            new MediasActivityClosure3(MediasActivity.this)
                                    )
                                    .show();
                        }
                    });
                });
    }

    /**
     * Does nothing before initFolderPanel has run. Showing slides the list down from its own
     * height above to 0 and reports visibility at once. Hiding with animation slides it back up
     * and only hides the panel and reports in the end callback, so listeners learn of the change
     * after the animation finishes.
     */
    private void updateFolderPanelVisibility(boolean isShow, boolean isAnim) {
        if (foldersPanel == null) {
            return;
        }

        if (isShow) {
            // show folder panel
            foldersPanel.setVisibility(View.VISIBLE);

            AlbumAnimUtil.move(foldersRv, -foldersRv.getHeight(), 0);
            notifyFoldersVisibility();
        } else {
            if (isAnim) {
                // hide folder panel
                AlbumAnimUtil.move(foldersRv, 0, -foldersRv.getHeight(), () -> {
                    foldersRv.clearAnimation();
                    foldersPanel.setVisibility(View.INVISIBLE);
                    notifyFoldersVisibility();
                });
            } else {
                foldersPanel.setVisibility(View.INVISIBLE);
                notifyFoldersVisibility();
            }
        }
    }

    /**
     * Splits the folder's media by isVideo, skipping null entries, and gives each page only its
     * own kind. A null folder or a folder with no media leaves both pages with empty lists.
     */
    private void updateFragmentData(MediaFolder folder) {
        // replace with the new data
        List<AlbumMedia> videos = new ArrayList<>();
        List<AlbumMedia> images = new ArrayList<>();
        if (folder != null && folder.getImages() != null) {
            for (AlbumMedia media : folder.getImages()) {
                if (media == null) {
                    continue;
                }

                if (media.isVideo()) {
                    videos.add(media);
                } else {
                    images.add(media);
                }
            }
        }

        for (BaseFragment fragment : fragments) {
            if (fragment.getFragmentId() == ID_MENU_VIDEO) {
                fragment.setMedias(videos);
            } else if (fragment.getFragmentId() == ID_MENU_IMAGE) {
                fragment.setMedias(images);
            }
        }
    }

    /**
     * The photo and video selector appears only when both pages exist. The current page's label
     * gets the dark colour and the other the grey one. Click listeners are set again on every
     * call, so repeated calls replace rather than stack them.
     */
    private void updateSelector() {
        MediaType cur = albumConfig.mediaType;
        if (cur == MediaType.IMAGE) {
            findViewById(R.id.llSelector).setVisibility(View.GONE);
        } else if (cur == MediaType.VIDEO) {
            findViewById(R.id.llSelector).setVisibility(View.GONE);
        } else {
            TextView tvSelectorPhotos = findViewById(R.id.tvSelectorPhotos);
            TextView tvSelectorVideos = findViewById(R.id.tvSelectorVideos);
            if (curAlbumState.lastPagerId == ID_MENU_IMAGE) {
                tvSelectorPhotos.setTextColor(Color.parseColor("#49494B"));
                tvSelectorVideos.setTextColor(Color.parseColor("#B7B7B7"));
            } else if (curAlbumState.lastPagerId == ID_MENU_VIDEO) {
                tvSelectorPhotos.setTextColor(Color.parseColor("#B7B7B7"));
                tvSelectorVideos.setTextColor(Color.parseColor("#49494B"));
            }

            tvSelectorPhotos.setOnClickListener(v -> {
                changePager(ID_MENU_IMAGE);
            });

            tvSelectorVideos.setOnClickListener(v -> {
                changePager(ID_MENU_VIDEO);
            });
        }
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    public boolean isUsedCamera() {
        return usedCamera;
    }

    /**
     * The loader is created once, with localized names for the all-media, all-videos and
     * all-images folders. The synchronous load and onFoldersLoaded run on the worker thread. The
     * rest runs on the UI thread, and the lifecycle check is repeated there because the activity
     * can finish in between.
     */
    void loadData() {
        if (mediaLoader == null) {
            mediaLoader = new AlbumMediaLoader();
            mediaLoader.setAllFolderName(getString(R.string.album_all));
            mediaLoader.setAllVideoFolderName(getString(R.string.album_all_videos));
            mediaLoader.setAllImageFolderName(getString(R.string.album_all_images));
        }

        loaderRunOn(() -> {
            MediasBundle bundle = mediaLoader.loadSyn(getApplicationContext(), albumConfig.mediaType);
            if (MediasActivity.this.isDestroyed() || MediasActivity.this.isFinishing()) {
                return;
            }

            onFoldersLoaded(bundle);
            runOnUiThread(() -> {
                if (MediasActivity.this.isDestroyed() || MediasActivity.this.isFinishing()) {
                    return;
                }

                // After a capture the picker may end here. In that case the lists are never filled
                // and the loading overlay stays up until the activity finishes.
                if (checkCameraResult(bundle.allMedias)) {
                    return;
                }

                // The combined folder is built from all folders and media and placed first in the
                // list the folder adapter shows.
                MediaFolder allFolder = AlbumMediaLoader.getAllFolder(bundle.allMediaFolders, bundle.allMedias);

                if (allFolder != null) {
                    bundle.allMediaFolders.add(0, allFolder);
                }

                onMediasLoaded(bundle);
                showLoadingDialog(false);
            });
        });
    }

    /**
     * Each call starts a new thread; a null runnable is ignored.
     */
    protected void loaderRunOn(Runnable runnable) {
        if (runnable != null) {
            new Thread(runnable).start();
        }
    }

    /**
     * A successful camera return triggers a media scan and reload. For any other outcome, such as
     * a cancelled capture, an entry created through MediaStore is deleted by its path. A plain
     * file created without MediaStore is left in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_REQUEST_CAMERA) {
                scanPath();
                return;
            }
        }

        if (cameraMediaPath != null && useAndroidQ) {
            AlbumFileUtil.deleteFileByMediaStore(this, cameraMediaPath);
        }
    }

    /**
     * If the intent has no AlbumConfig, the default one is used. canCreate can stop setup before
     * any state or view is touched. The state for this stateId is fetched or created and stored in
     * STATE_MAP. Views are then built in the required order, and data loads through the permission
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_list);
        getWindow().setBackgroundDrawable(null);

        // get configure parameter
        albumConfig = getIntent().getParcelableExtra("albumConfig");
        if (albumConfig == null) {
            albumConfig = AlbumConfig.getDefaultInstance();
        }
        useAndroidQ = albumConfig.useAndroidQ;

        if (!canCreate(savedInstanceState)) {
            return;
        }

        // get or create the picker state
        curAlbumState = STATE_MAP.get(albumConfig.stateId);
        if (curAlbumState == null) {
            curAlbumState = new AlbumState();
            STATE_MAP.put(albumConfig.stateId, curAlbumState);
        }
        curAlbumState.copyInstance();

        // init view
        showLoadingDialog(true);
        findViews();
        initViews();
        initFolderPanel();

        // load data on thread
        MediasActivityPermissionsDispatcher.loadDataWithPermissionCheck(this);

        updateSelector();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    protected void onFoldersLoaded(MediasBundle bundle) {
    }

    protected void onPagerChanged(int fragmentId) {
    }

    /**
     * Runs on the UI thread from loadData. Pages get the loader's own video and image lists, not a
     * folder's lists, and the adapter receives the folders with the combined one first. The saved
     * state is then replayed from a copy.
     */
    protected void onMediasLoaded(MediasBundle bundle) {
        for (BaseFragment fragment : fragments) {
            if (fragment.getFragmentId() == ID_MENU_VIDEO) {
                fragment.setMedias(bundle.videoMedias);
            } else if (fragment.getFragmentId() == ID_MENU_IMAGE) {
                fragment.setMedias(bundle.imageMedias);
            }
        }

        // update data list
        folders = bundle.allMediaFolders;

        // update folder list
        if (foldersAdapter != null) {
            foldersAdapter.setData(folders);
        }

        // restore the last saved state
        resumeState(curAlbumState.copyInstance());
    }

    /**
     * Request code 1 is singled out. When it is granted, the audio permission is still missing and
     * the video page is current, the audio request is chained so recording can follow. Every other
     * result goes to the dispatcher. The tip dialog is hidden on both paths.
     */
    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1 || !PermissionUtils.verifyPermissions(grantResults) || PermissionUtils.hasSelfPermissions(MediasActivity.this, MediasActivityPermissionsDispatcher.PERMISSION_AUDIO) || curAlbumState.lastPagerId != ID_MENU_VIDEO) {
            MediasActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
            hideTipDialog();
        } else {
            hideTipDialog();
            MediasActivityPermissionsDispatcher.MediasActivityPermissionsDispatcherCallBack callBack1 = () -> showTipDialog(1);
            MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheckAudio(MediasActivity.this, MediaType.VIDEO, callBack1);
        }
    }

    /**
     * Recovers the capture path saved in onSaveInstanceState and scans it right away. A capture
     * finished while the activity was being recreated is therefore still picked up.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Object obj = savedInstanceState.get("cameraMediaPath");
        if (obj instanceof String) {
            String path = (String) obj;
            if (!TextUtils.isEmpty(path)) {
                cameraMediaPath = path;
            }
        }
        scanPath();
    }

    /**
     * Only a non-empty path is saved; that path is the one onRestoreInstanceState looks for.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(cameraMediaPath)) {
            outState.putString("cameraMediaPath", cameraMediaPath);
        }
    }

    /**
     * Returns a single AlbumMedia under the extra key "medias" with RESULT_OK and closes the
     * picker.
     */
    protected void onSingleResult(AlbumMedia resultMedia) {
        Intent intent = new Intent();
        intent.putExtra("medias", resultMedia);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * On API levels up to Q, the intent is pinned to a system camera app, and with none a toast is
     * shown and nothing starts. Above Q no component is set. Output goes either to a new
     * MediaStore entry (useAndroidQ) or to a new album file turned into a Uri. If no Uri results,
     * the user sees a create-failure toast.
     */
    public void openCamera(MediaType type) {
        String action;
        if (type == MediaType.IMAGE) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        } else {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        }

        ComponentName cameraComponentName = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            cameraComponentName = findSystemCamera(action);
            if (cameraComponentName == null) {
                Toast.makeText(this, getString(R.string.album_camera_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Uri uri;
        File cameraFile = null;
        if (useAndroidQ) {
            if (type == MediaType.IMAGE) {
                uri = AlbumFileUtil.createJpgByMediaStore(this);
            } else {
                uri = AlbumFileUtil.createMp4ByMediaStore(this);
            }
        } else {
            if (type == MediaType.IMAGE) {
                cameraFile = AlbumFileUtil.createAlbumJPG();
            } else if (type == MediaType.VIDEO) {
                cameraFile = AlbumFileUtil.createAlbumMP4();
            }

            uri = AlbumFileUtil.parseUri(this, cameraFile);
        }

        if (uri == null) {
            Toast.makeText(this, getString(R.string.album_file_create_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent takePictureIntent = new Intent(action);
            if (cameraComponentName != null) {
                takePictureIntent.setComponent(cameraComponentName);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // EXTRA_DURATION_LIMIT is in seconds, so recordings are capped at 300 seconds.
            takePictureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
            startActivityForResult(takePictureIntent, CODE_REQUEST_CAMERA);
            // Set only after the camera activity started without throwing. For MediaStore output
            // the path is looked up from the Uri, since no File exists.
            cameraMediaPath = cameraFile != null ? cameraFile.getPath() : AlbumFileUtil.queryUriPath(this, uri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.album_open_camera_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A negative lastPagerId means nothing was saved. Otherwise the restore is posted 20 ms later
     * on the pager's handler and skipped if the activity is closing by then. It reselects the
     * saved folder by name, hands the state to the saved page's fragment, and reports the current
     * page to onPagerChanged.
     */
    protected void resumeState(AlbumState instance) {
        if (instance.lastPagerId < 0) {
            // nothing to restore
            return;
        }

        mediasPager.postDelayed(() -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }

                    // resume the state of the pager's show
                    foldersAdapter.callSelectItem(instance.lastFolderName);

                    BaseFragment fragment = getFragmentById(instance.lastPagerId);
                    if (fragment != null) {
                        fragment.resumeState(instance);
                    }

                    notifyPagerChanged(mediasPager.getCurrentItem());
                },
                20);
    }

    /**
     * Does nothing without a capture path. Otherwise it marks that the camera was used and that a
     * result is pending, asks AlbumFileUtil to scan the file, and reloads on the UI thread once
     * the scan callback arrives. checkCameraResult then sees the new media.
     */
    public void scanPath() {
        if (TextUtils.isEmpty(cameraMediaPath)) {
            return;
        }

        usedCamera = true;
        cameraResult = true;

        AlbumFileUtil.scanPath(MediasActivity.this, cameraMediaPath,

                () -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }

                    runOnUiThread(() -> MediasActivityPermissionsDispatcher.loadDataWithPermissionCheck(this));
                });
    }

    /**
     * Looks up the overlay on every call. Hiding uses INVISIBLE, so the overlay keeps its place in
     * the layout.
     */
    protected void showLoadingDialog(boolean isShow) {
        loading = findViewById(R.id.rlLoading);
        if (isShow) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returning true makes a camera-icon tap call onPermissionDenied instead of requesting
     * permissions.
     */
    protected boolean deniedPermission() {
        return false;
    }

    /**
     * Returning false ends onCreate right after the config is read, before state, views or loading
     * are set up.
     */
    protected boolean canCreate(Bundle bundle) {
        return true;
    }

    protected void onSingleSelectFinish(AlbumMedia resultMedia) {
    }

    public void onPermissionDenied() {
    }

    public void onPermissionNeverAsk() {
    }

    /**
     * The codes used in this class are 0 for the plain capture request and 1 for the chained audio
     * request.
     */
    public void showTipDialog(int requestCode) {
    }

    public void hideTipDialog() {
    }

    /**
     * A null type is ignored. IMAGE or VIDEO opens the camera directly and closes the camera menu.
     * ALL only shows the menu, so the user picks photo or video there; any other type does
     * nothing.
     */
    protected void takePhoto(MediaType mediaType) {
        if (mediaType == null) {
            return;
        }

        switch (mediaType) {
            case IMAGE:
            case VIDEO:
                openCamera(mediaType);
                changeCameraMenuVisibility(false);
                break;
            case ALL:
                changeCameraMenuVisibility(true);
                break;
            default:
                break;
        }
    }
}
