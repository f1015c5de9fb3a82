/*
 * Binds the settings layout, whose root must be a FrameLayout. inflate builds the tree and passes
 * it to bind, which resolves each required child by id in a fixed order. It returns a binding of
 * typed references, or throws naming the first id that is absent. Some children must exist for
 * bind to succeed but are passed to the constructor without being stored: rlBtnContactUs,
 * rlNavTop, tvAppName, tvIcp, and the max bodies and max faces rows and texts. The public fields
 * are final, so a re-inflated tree needs a new bind call.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class ActivitySettingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as ConstraintLayout, so the element with id clUserInfo must be that class or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout clUserInfo;

  /**
   * Some field names differ from their ids: this one is bound from iv_avatar, and tvUserLevel and
   * tvUserName from tv_user_level and tv_user_name. Renaming an id therefore means editing the
   * lookup in bind, not the field.
   */
  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivBtnCopyEmail;

  @NonNull
  public final RelativeLayout rlBtnContactUsCn;

  @NonNull
  public final RelativeLayout rlBtnIndividuation;

  @NonNull
  public final RelativeLayout rlBtnPrivacyPolicy;

  @NonNull
  public final RelativeLayout rlBtnRate;

  @NonNull
  public final RelativeLayout rlBtnShare;

  @NonNull
  public final RelativeLayout rlBtnTerms;

  @NonNull
  public final RelativeLayout rlBtnTutorials;

  @NonNull
  public final RelativeLayout rlBtnUpdateToPro;

  @NonNull
  public final RelativeLayout rlBtnVideoBody;

  @NonNull
  public final RelativeLayout rlLoginWx;

  @NonNull
  public final RelativeLayout rlLogoutAccount;

  @NonNull
  public final RelativeLayout rlLogoutWx;

  @NonNull
  public final RelativeLayout rlRedeemCode;

  @NonNull
  public final RelativeLayout rlRestore;

  @NonNull
  public final RelativeLayout rlSubscribe;

  @NonNull
  public final RelativeLayout rlVipPro;

  @NonNull
  public final CustomRegularTextView tvBodyMode;

  @NonNull
  public final CustomRegularTextView tvIcpLink;

  @NonNull
  public final TextView tvUserLevel;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final CustomRegularTextView tvVipDate;

  /**
   * Parameter order must match the argument order in bind's return statement. Many neighbours
   * share the RelativeLayout type, so a swap compiles silently and wires the wrong view to a
   * field.
   */
  private ActivitySettingBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout clUserInfo, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivBtnCopyEmail,
      @NonNull RelativeLayout rlBtnContactUs, @NonNull RelativeLayout rlBtnContactUsCn,
      @NonNull RelativeLayout rlBtnIndividuation, @NonNull RelativeLayout rlBtnMaxBodies,
      @NonNull RelativeLayout rlBtnMaxFaces, @NonNull RelativeLayout rlBtnPrivacyPolicy,
      @NonNull RelativeLayout rlBtnRate, @NonNull RelativeLayout rlBtnShare,
      @NonNull RelativeLayout rlBtnTerms, @NonNull RelativeLayout rlBtnTutorials,
      @NonNull RelativeLayout rlBtnUpdateToPro, @NonNull RelativeLayout rlBtnVideoBody,
      @NonNull RelativeLayout rlLoginWx, @NonNull RelativeLayout rlLogoutAccount,
      @NonNull RelativeLayout rlLogoutWx, @NonNull RelativeLayout rlNavTop,
      @NonNull RelativeLayout rlRedeemCode, @NonNull RelativeLayout rlRestore,
      @NonNull RelativeLayout rlSubscribe, @NonNull RelativeLayout rlVipPro,
      @NonNull CustomRegularTextView tvAppName,
      @NonNull CustomRegularTextView tvBodyMode, @NonNull CustomRegularTextView tvIcp,
      @NonNull CustomRegularTextView tvIcpLink, @NonNull CustomRegularTextView tvMaxBodies,
      @NonNull CustomRegularTextView tvMaxFaces, @NonNull TextView tvUserLevel,
      @NonNull TextView tvUserName, @NonNull CustomRegularTextView tvVipDate) {
    // Only views that have fields are assigned; the other parameters are dropped when the
    // constructor returns.
    this.rootView = rootView;
    this.clUserInfo = clUserInfo;
    this.ivAvatar = ivAvatar;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnCopyEmail = ivBtnCopyEmail;
    this.rlBtnContactUsCn = rlBtnContactUsCn;
    this.rlBtnIndividuation = rlBtnIndividuation;
    this.rlBtnPrivacyPolicy = rlBtnPrivacyPolicy;
    this.rlBtnRate = rlBtnRate;
    this.rlBtnShare = rlBtnShare;
    this.rlBtnTerms = rlBtnTerms;
    this.rlBtnTutorials = rlBtnTutorials;
    this.rlBtnUpdateToPro = rlBtnUpdateToPro;
    this.rlBtnVideoBody = rlBtnVideoBody;
    this.rlLoginWx = rlLoginWx;
    this.rlLogoutAccount = rlLogoutAccount;
    this.rlLogoutWx = rlLogoutWx;
    this.rlRedeemCode = rlRedeemCode;
    this.rlRestore = rlRestore;
    this.rlSubscribe = rlSubscribe;
    this.rlVipPro = rlVipPro;
    this.tvBodyMode = tvBodyMode;
    this.tvIcpLink = tvIcpLink;
    this.tvUserLevel = tvUserLevel;
    this.tvUserName = tvUserName;
    this.tvVipDate = tvVipDate;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: there is no parent and no layout params from one, and the caller
    // attaches the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attaching happens in the addView
    // below, which throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind validates the tree after any attachment, so a layout missing a child throws while its
    // root is already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block at the first one that is missing.
    int id;
    // Every failed lookup breaks out of this block with id still holding the missing view's id.
    // The code after the block turns that id into the message, so the block's only normal exit is
    // the return.
    missingId: {
      id = R.id.clUserInfo;
      ConstraintLayout clUserInfo = rootView.findViewById(id);
      if (clUserInfo == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = rootView.findViewById(id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivBtnCopyEmail;
      ImageView ivBtnCopyEmail = rootView.findViewById(id);
      if (ivBtnCopyEmail == null) {
        break missingId;
      }

      // Required but not stored: if rlBtnContactUs is absent, bind throws, yet the binding gives
      // no access to it afterwards.
      id = R.id.rlBtnContactUs;
      RelativeLayout rlBtnContactUs = rootView.findViewById(id);
      if (rlBtnContactUs == null) {
        break missingId;
      }

      id = R.id.rlBtnContactUsCn;
      RelativeLayout rlBtnContactUsCn = rootView.findViewById(id);
      if (rlBtnContactUsCn == null) {
        break missingId;
      }

      id = R.id.rlBtnIndividuation;
      RelativeLayout rlBtnIndividuation = rootView.findViewById(id);
      if (rlBtnIndividuation == null) {
        break missingId;
      }

      // rlBtnMaxBodies and rlBtnMaxFaces follow the same rule as their tvMaxBodies and tvMaxFaces
      // texts: they must be in the layout but have no field.
      id = R.id.rlBtnMaxBodies;
      RelativeLayout rlBtnMaxBodies = rootView.findViewById(id);
      if (rlBtnMaxBodies == null) {
        break missingId;
      }

      id = R.id.rlBtnMaxFaces;
      RelativeLayout rlBtnMaxFaces = rootView.findViewById(id);
      if (rlBtnMaxFaces == null) {
        break missingId;
      }

      id = R.id.rlBtnPrivacyPolicy;
      RelativeLayout rlBtnPrivacyPolicy = rootView.findViewById(id);
      if (rlBtnPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.rlBtnRate;
      RelativeLayout rlBtnRate = rootView.findViewById(id);
      if (rlBtnRate == null) {
        break missingId;
      }

      id = R.id.rlBtnShare;
      RelativeLayout rlBtnShare = rootView.findViewById(id);
      if (rlBtnShare == null) {
        break missingId;
      }

      id = R.id.rlBtnTerms;
      RelativeLayout rlBtnTerms = rootView.findViewById(id);
      if (rlBtnTerms == null) {
        break missingId;
      }

      id = R.id.rlBtnTutorials;
      RelativeLayout rlBtnTutorials = rootView.findViewById(id);
      if (rlBtnTutorials == null) {
        break missingId;
      }

      id = R.id.rlBtnUpdateToPro;
      RelativeLayout rlBtnUpdateToPro = rootView.findViewById(id);
      if (rlBtnUpdateToPro == null) {
        break missingId;
      }

      id = R.id.rlBtnVideoBody;
      RelativeLayout rlBtnVideoBody = rootView.findViewById(id);
      if (rlBtnVideoBody == null) {
        break missingId;
      }

      id = R.id.rlLoginWx;
      RelativeLayout rlLoginWx = rootView.findViewById(id);
      if (rlLoginWx == null) {
        break missingId;
      }

      id = R.id.rlLogoutAccount;
      RelativeLayout rlLogoutAccount = rootView.findViewById(id);
      if (rlLogoutAccount == null) {
        break missingId;
      }

      id = R.id.rlLogoutWx;
      RelativeLayout rlLogoutWx = rootView.findViewById(id);
      if (rlLogoutWx == null) {
        break missingId;
      }

      // rlNavTop is required here and then dropped in the constructor, like the entries above.
      id = R.id.rlNavTop;
      RelativeLayout rlNavTop = rootView.findViewById(id);
      if (rlNavTop == null) {
        break missingId;
      }

      id = R.id.rlRedeemCode;
      RelativeLayout rlRedeemCode = rootView.findViewById(id);
      if (rlRedeemCode == null) {
        break missingId;
      }

      id = R.id.rlRestore;
      RelativeLayout rlRestore = rootView.findViewById(id);
      if (rlRestore == null) {
        break missingId;
      }

      id = R.id.rlSubscribe;
      RelativeLayout rlSubscribe = rootView.findViewById(id);
      if (rlSubscribe == null) {
        break missingId;
      }

      id = R.id.rlVipPro;
      RelativeLayout rlVipPro = rootView.findViewById(id);
      if (rlVipPro == null) {
        break missingId;
      }

      // tvAppName and tvIcp are likewise required without a field, while tvIcpLink is kept.
      id = R.id.tvAppName;
      CustomRegularTextView tvAppName = rootView.findViewById(id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvBodyMode;
      CustomRegularTextView tvBodyMode = rootView.findViewById(id);
      if (tvBodyMode == null) {
        break missingId;
      }

      id = R.id.tvIcp;
      CustomRegularTextView tvIcp = rootView.findViewById(id);
      if (tvIcp == null) {
        break missingId;
      }

      id = R.id.tvIcpLink;
      CustomRegularTextView tvIcpLink = rootView.findViewById(id);
      if (tvIcpLink == null) {
        break missingId;
      }

      id = R.id.tvMaxBodies;
      CustomRegularTextView tvMaxBodies = rootView.findViewById(id);
      if (tvMaxBodies == null) {
        break missingId;
      }

      id = R.id.tvMaxFaces;
      CustomRegularTextView tvMaxFaces = rootView.findViewById(id);
      if (tvMaxFaces == null) {
        break missingId;
      }

      // tv_user_level is looked up as a plain TextView, so this lookup passes for a TextView or
      // any subclass.
      id = R.id.tv_user_level;
      TextView tvUserLevel = rootView.findViewById(id);
      if (tvUserLevel == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      TextView tvUserName = rootView.findViewById(id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvVipDate;
      CustomRegularTextView tvVipDate = rootView.findViewById(id);
      if (tvVipDate == null) {
        break missingId;
      }

      // Casting the root requires the layout's top element to be a FrameLayout; otherwise
      // ClassCastException is thrown after all lookups succeed.
      return new ActivitySettingBinding((FrameLayout) rootView, clUserInfo, ivAvatar, ivBtnCancel,
          ivBtnCopyEmail, rlBtnContactUs, rlBtnContactUsCn, rlBtnIndividuation, rlBtnMaxBodies,
          rlBtnMaxFaces, rlBtnPrivacyPolicy, rlBtnRate, rlBtnShare, rlBtnTerms, rlBtnTutorials,
          rlBtnUpdateToPro, rlBtnVideoBody, rlLoginWx, rlLogoutAccount, rlLogoutWx, rlNavTop,
          rlRedeemCode, rlRestore, rlSubscribe, rlVipPro, tvAppName, tvBodyMode,
          tvIcp, tvIcpLink, tvMaxBodies, tvMaxFaces, tvUserLevel, tvUserName, tvVipDate);
    }
    // getResourceName gives the package:type/entry form. If clUserInfo and ivAvatar exist but
    // ivBtnCancel does not, the message ends in id/ivBtnCancel and no later id is checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
