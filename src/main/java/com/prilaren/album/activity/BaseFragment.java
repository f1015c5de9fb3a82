/*
 * Shows a list of AlbumMedia in a three-column grid and reports scroll position and selection to a
 * MediaListListener. The list can arrive before or after the view exists. setMedias stores it and
 * pushes it to the adapter if one exists, and onCreateView hands any stored list to the new
 * adapter. A saved AlbumState is kept until the adapter has items and is then applied once as a
 * scroll. Subclasses hook in through onUpdateData and may build their own view in onCreateView.
 */
package com.prilaren.album.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.adapter.MediasAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SpaceItemDecoration;

import java.util.List;

public class BaseFragment extends Fragment {
  private static final String TAG = "BaseFragment";
  protected AlbumConfig albumConfig;
  protected AlbumState albumState;
  protected int fragmentId;
  protected MediaListListener mediaListListener;
  protected List<AlbumMedia> medias;
  protected MediasAdapter mediasAdapter;
  protected RecyclerView mediasRv;
  /**
   * This is set again on detach, so the first checkUpdateMediasThumbnail after reattaching redraws
   * every cell once.
   */
  private boolean needUpdateThumbnail = true;

  public interface MediaListListener extends MediasAdapter.MediaSelectListener {
    void onScroll(int position, int offset);
  }

  public static BaseFragment newInstance(int fragmentId, AlbumConfig albumConfig) {
    BaseFragment baseFragment = new BaseFragment();
    baseFragment.setAlbumConfig(albumConfig);
    baseFragment.setFragmentId(fragmentId);
    return baseFragment;
  }

  public void onUpdateData() {
  }

  protected void onScrollList() {
    this.mediasRv.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The position is reported only when scrolling reaches state 0, which is idle, and not on
        // every scroll frame.
        if (BaseFragment.this.mediasRv.getLayoutManager() != null && newState == 0) {
          GridLayoutManager gridLayoutManager = (GridLayoutManager) BaseFragment.this.mediasRv.getLayoutManager();
          View childAt = gridLayoutManager.getChildAt(0);
          if (childAt != null) {
            MediaListListener listener = BaseFragment.this.mediaListListener;
            if (listener != null) {
              // Reports the adapter position of the first attached child and its top in pixels.
              // The top can be negative when that row is partly scrolled off.
              listener.onScroll(gridLayoutManager.getPosition(childAt), childAt.getTop());
            }
          }
        }
      }
    });
  }

  protected void doResumeState(final AlbumState albumState) {
    MediasAdapter adapter = this.mediasAdapter;
    // With no adapter, or an adapter with no items, the state stays in albumState so a later
    // setMedias can retry it.
    if (albumState != null && adapter != null && adapter.getItemCount() > 0) {
      // The field is cleared before posting so a repeat call cannot queue the same restore again.
      // The posted code uses the parameter, not the field.
      this.albumState = null;
      // The scroll is posted so it runs after the RecyclerView has laid out the newly set data.
      this.mediasRv.post(() -> {
        RecyclerView recyclerView;
        // Skips the scroll if the fragment has been detached or the view is gone by the time the
        // posted code runs.
        if (!isDetached() && (recyclerView = this.mediasRv) != null) {
          GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
          if (gridLayoutManager != null) {
            gridLayoutManager.scrollToPositionWithOffset(albumState.visibilityPosition, albumState.positionOffset);
          }
          this.albumState = null;
        }
      });
    }
  }

  public void checkUpdateMediasThumbnail() {
    // Calls notifyDataSetChanged at most once per attach, because the flag is only reset in
    // onDetach.
    if (this.mediasAdapter != null && this.needUpdateThumbnail) {
      this.mediasAdapter.notifyDataSetChanged();
      this.needUpdateThumbnail = false;
    }
  }

  public void release() {
    MediasAdapter mediasAdapter2 = this.mediasAdapter;
    if (mediasAdapter2 != null) {
      mediasAdapter2.releaseVideoThumbnailTasks();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.needUpdateThumbnail = true;
  }

  public int getFragmentId() {
    return this.fragmentId;
  }

  protected void setFragmentId(int fragmentId) {
    this.fragmentId = fragmentId;
  }

  public void setMediaListListener(MediaListListener mediaListListener) {
    this.mediaListListener = mediaListListener;
  }

  protected void setAlbumConfig(AlbumConfig albumConfig) {
    this.albumConfig = albumConfig;
  }

  public void resumeState(AlbumState albumState) {
    this.albumState = albumState;
    doResumeState(albumState);
  }

  public void setMedias(List<AlbumMedia> list) {
    this.medias = list;
    MediasAdapter mediasAdapter2 = this.mediasAdapter;
    if (mediasAdapter2 != null) {
      mediasAdapter2.setData(list);
    }
    // Retries a pending restore, since the new data may be what the restore was waiting for.
    doResumeState(this.albumState);
    onUpdateData();
  }

  /**
   * Works like setMedias but neither restores the scroll state nor calls onUpdateData.
   */
  protected void setMediasInner(List<AlbumMedia> list) {
    this.medias = list;
    MediasAdapter mediasAdapter2 = this.mediasAdapter;
    if (mediasAdapter2 != null) {
      mediasAdapter2.setData(list);
    }
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // Reuses the view built on an earlier call, so the adapter and the scroll listener are created
    // only once per fragment instance.
    RecyclerView recyclerView = this.mediasRv;
    if (recyclerView != null) {
      return recyclerView;
    }
    this.mediasAdapter = new MediasAdapter();
    // Turns on the adapter's high-size mode only when getMaxRAM returns 4 or more.
    this.mediasAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
    this.mediasAdapter.setCanPreview(this.albumConfig != null && this.albumConfig.canPreview);
    this.mediasAdapter.setUseAndroidQ(this.albumConfig != null && this.albumConfig.useAndroidQ);
    // The listener is read at this point, so setMediaListListener must run before the view is
    // created for selection events to reach it.
    this.mediasAdapter.setSelectListener(this.mediaListListener);
    List<AlbumMedia> list = this.medias;
    if (list != null) {
      this.mediasAdapter.setData(list);
    }
    this.mediasRv = new SmartRecyclerView(getContext());
    this.mediasRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
    // Adds 3 dp of spacing across 3 columns, which matches the span count of the grid layout
    // manager.
    this.mediasRv.addItemDecoration(new SpaceItemDecoration(AlbumPxUtil.dp2px(getContext(), 3.0f), 3));
    // Fixed size lets item changes skip relayout of the RecyclerView itself. The next line turns
    // off change animations so that data-set refreshes redraw without cross-fading.
    this.mediasRv.setHasFixedSize(true);
    ((SimpleItemAnimator) this.mediasRv.getItemAnimator()).setSupportsChangeAnimations(false);
    this.mediasRv.setAdapter(this.mediasAdapter);
    onScrollList();
    return this.mediasRv;
  }
}
