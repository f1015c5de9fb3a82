/*
 * A BaseFragment variant that inflates its own layout. The layout holds the grid plus a
 * placeholder that shows when the media list is empty, with its text chosen by fragment id. Data
 * comes in through the inherited setMedias, whose onUpdateData hook refreshes the placeholder.
 * onCreateView refreshes it too, for data set before the view existed. A FolderPagerListener is
 * supplied through newInstance.
 */
package com.prilaren.album.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.R;
import com.prilaren.album.adapter.MediasAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.view.SpaceItemDecoration;

import java.util.List;

public class FoldersFragment extends BaseFragment {
  private static final String TAG = "FoldersFragment";
  private View contentView;
  private FolderPagerListener folderPagerListener;
  private RelativeLayout rlNoVideoTip;
  private TextView tvNoMediaTip;

  public interface FolderPagerListener {
    void onFolderSelect(MediaFolder mediaFolder);

    void onFoldersVisibilityChanged(boolean visible);
  }

  public interface QuestionListener {
    public static final int STATE_OK = 1;
    public static final int STATE_SHOW = 0;

    void onState(int state);
  }

  public void onPagerScrolling() {
  }

  public void onPagerSelect(boolean selected) {
  }

  public void onScrollSelect() {
  }

  public void setScrollingHide() {
  }

  /**
   * When the framework builds the fragment through this constructor, the config, id and listener
   * stay at their defaults. newInstance is the path that fills them.
   */
  @Deprecated
  public FoldersFragment() {
  }

  public static FoldersFragment newInstance(int fragmentId, AlbumConfig albumConfig, FolderPagerListener folderPagerListener) {
    FoldersFragment foldersFragment = new FoldersFragment();
    foldersFragment.setAlbumConfig(albumConfig);
    foldersFragment.setFragmentId(fragmentId);
    foldersFragment.setFolderPagerListener(folderPagerListener);
    return foldersFragment;
  }

  private void setFolderPagerListener(FolderPagerListener folderPagerListener) {
    this.folderPagerListener = folderPagerListener;
  }

  @Override // com.prilaren.album.activity.BaseFragment
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override // com.prilaren.album.activity.BaseFragment
  public void onUpdateData() {
    super.onUpdateData();
    updateNoMediaTipView();
  }

  @Override // com.prilaren.album.activity.BaseFragment
  public void release() {
    super.release();
  }

  @Override // com.prilaren.album.activity.BaseFragment
  public void resumeState(AlbumState albumState) {
    // Stores the state, then applies it at once if the adapter already has items. Otherwise it
    // waits for setMedias.
    this.albumState = albumState;
    doResumeState(albumState);
  }

  public void updateNoMediaTipView() {
    // Does nothing until onCreateView has found the placeholder views.
    if (this.rlNoVideoTip != null) {
      List<AlbumMedia> list = this.medias;
      // A null list and an empty list both count as having no media.
      if (list == null || list.size() == 0) {
        this.rlNoVideoTip.setVisibility(View.VISIBLE);
        // Id 2 picks the images message and id 1 the videos message. Any other id shows the
        // placeholder with whatever text it already held.
        if (getFragmentId() == 2) {
          this.tvNoMediaTip.setText(getString(R.string.no_images_available));
        } else if (getFragmentId() == 1) {
          this.tvNoMediaTip.setText(getString(R.string.no_videos_available));
        }
      } else {
        // INVISIBLE keeps the placeholder's space in the layout, unlike GONE.
        this.rlNoVideoTip.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override // com.prilaren.album.activity.BaseFragment
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // Returns the view built on an earlier call so the adapter and listeners are not created
    // twice.
    View view = this.contentView;
    if (view != null) {
      return view;
    }
    // The layout is inflated with a null parent, so the root's layout attributes from XML are not
    // resolved against a container.
    this.contentView = layoutInflater.inflate(R.layout.album_fragment_folder, null);
    this.rlNoVideoTip = (RelativeLayout) this.contentView.findViewById(R.id.rlNoVideTip);
    this.tvNoMediaTip = (TextView) this.contentView.findViewById(R.id.tvNoMediaTip);
    this.mediasAdapter = new MediasAdapter();
    this.mediasAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
    this.mediasAdapter.setCanPreview(this.albumConfig != null && this.albumConfig.canPreview);
    this.mediasAdapter.setUseAndroidQ(this.albumConfig != null && this.albumConfig.useAndroidQ);
    this.mediasAdapter.setSelectListener(this.mediaListListener);
    // Unlike BaseFragment, this passes medias even when it is null and leaves the null case to
    // setData.
    this.mediasAdapter.setData(this.medias);
    this.mediasRv = (RecyclerView) this.contentView.findViewById(R.id.rv_medias);
    this.mediasRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
    this.mediasRv.addItemDecoration(new SpaceItemDecoration(AlbumPxUtil.dp2px(getContext(), 3.0f), 3));
    this.mediasRv.setHasFixedSize(true);
    ((SimpleItemAnimator) this.mediasRv.getItemAnimator()).setSupportsChangeAnimations(false);
    this.mediasRv.setAdapter(this.mediasAdapter);
    // Sets the placeholder for any list that was stored before the view existed.
    updateNoMediaTipView();
    onScrollList();
    return this.contentView;
  }
}
