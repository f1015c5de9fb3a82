/*
 * Binds the billing screen layout to typed view references. It covers four plan choices (month,
 * permanent, weekly, year), each backed by a button container, a border image and a text label,
 * plus cancel, continue and restore controls. inflate builds the view tree and delegates to bind.
 * bind finds each required view by ID in a fixed order and throws on the first one missing. The
 * private constructor then keeps a subset as public fields. getRoot hands back the top
 * RelativeLayout.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.BillingDisplayView;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

/**
 * Every public field is non-null on any instance, because the constructor is private and only bind
 * calls it after checking each view.
 */
public final class ActivityBillingBinding implements ViewBinding {
  /**
   * This is the top view of the layout, cast to RelativeLayout in bind and returned by getRoot.
   */
  private final RelativeLayout rootView;

  public final ImageView cancelButton;

  /**
   * This is the month plan's border image, from ivSelectBorderMonth. The other three border fields
   * follow the same pattern for their plans.
   */
  public final ImageView monthBorder;

  public final ImageView permanentBorder;

  public final ImageView weeklyBorder;

  public final ImageView yearBorder;

  /**
   * This is the month plan's clickable container, from rlBtnMonth. The permanent, weekly and year
   * buttons map to rlBtnPermanent, rlBtnWeekly and rlBtnYear.
   */
  public final RelativeLayout monthButton;

  public final RelativeLayout permanentButton;

  public final RelativeLayout weeklyButton;

  public final RelativeLayout yearButton;

  /**
   * This is filled from the rlTopNav ID.
   */
  public final RelativeLayout topNav;

  public final CustomBoldTextView continueButton;

  public final CustomBoldTextView restoreButton;

  /**
   * Only the year variant of the tvDiscord labels is exposed. The month and permanent variants are
   * required by bind but are not stored.
   */
  public final CustomBoldTextView discordYearText;

  public final CustomBoldTextView monthText;

  public final CustomBoldTextView permanentText;

  public final CustomBoldTextView saveOffWeeklyText;

  public final CustomBoldTextView subscribeText;

  public final CustomBoldTextView weeklyText;

  public final CustomBoldTextView yearText;

  /**
   * Among the views bind requires, displayView, the four ivSelector images, billingMessage,
   * discordMonthText, discordPermanentText and payTipText reach this constructor but are not kept.
   * A layout without any of them still fails binding.
   */
  private ActivityBillingBinding(RelativeLayout rootView, BillingDisplayView displayView,
      ImageView cancelButton, ImageView monthBorder, ImageView permanentBorder,
      ImageView weeklyBorder, ImageView yearBorder, ImageView monthSelector,
      ImageView permanentSelector, ImageView weeklySelector, ImageView yearSelector,
      RelativeLayout monthButton, RelativeLayout permanentButton, RelativeLayout weeklyButton,
      RelativeLayout yearButton, RelativeLayout topNav, CustomBoldTextView billingMessage,
      CustomBoldTextView continueButton, CustomBoldTextView restoreButton,
      CustomBoldTextView discordMonthText, CustomBoldTextView discordPermanentText,
      CustomBoldTextView discordYearText, CustomBoldTextView monthText,
      CustomBoldTextView payTipText, CustomBoldTextView permanentText,
      CustomBoldTextView saveOffWeeklyText, CustomBoldTextView subscribeText,
      CustomBoldTextView weeklyText, CustomBoldTextView yearText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.monthBorder = monthBorder;
    this.permanentBorder = permanentBorder;
    this.weeklyBorder = weeklyBorder;
    this.yearBorder = yearBorder;
    this.monthButton = monthButton;
    this.permanentButton = permanentButton;
    this.weeklyButton = weeklyButton;
    this.yearButton = yearButton;
    this.topNav = topNav;
    this.continueButton = continueButton;
    this.restoreButton = restoreButton;
    this.discordYearText = discordYearText;
    this.monthText = monthText;
    this.permanentText = permanentText;
    this.saveOffWeeklyText = saveOffWeeklyText;
    this.subscribeText = subscribeText;
    this.weeklyText = weeklyText;
    this.yearText = yearText;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root has no container-derived layout params and is left
   * unattached.
   */
  public static ActivityBillingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityBillingBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false in every case. A non-null parent is used by LayoutInflater only to
    // build layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_billing, parent, false);
    // A true attachToParent with a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityBillingBinding bind(View rootView) {
    int id;
    // Each failed lookup leaves this labeled block early, which skips the constructor and falls
    // through to the exception.
    missingId: {
      // Before each lookup, id is set to the ID about to be searched. A break then leaves it
      // naming the missing view.
      id = R.id.displayView;
      BillingDisplayView displayView = rootView.findViewById(R.id.displayView);
      if (displayView == null) {
        break missingId;
      }

      id = R.id.ivBtnCancel;
      ImageView cancelButton = rootView.findViewById(R.id.ivBtnCancel);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.ivSelectBorderMonth;
      ImageView monthBorder = rootView.findViewById(R.id.ivSelectBorderMonth);
      if (monthBorder == null) {
        break missingId;
      }

      id = R.id.ivSelectBorderPermanent;
      ImageView permanentBorder = rootView.findViewById(R.id.ivSelectBorderPermanent);
      if (permanentBorder == null) {
        break missingId;
      }

      id = R.id.ivSelectBorderWeekly;
      ImageView weeklyBorder = rootView.findViewById(R.id.ivSelectBorderWeekly);
      if (weeklyBorder == null) {
        break missingId;
      }

      id = R.id.ivSelectBorderYear;
      ImageView yearBorder = rootView.findViewById(R.id.ivSelectBorderYear);
      if (yearBorder == null) {
        break missingId;
      }

      // The selector images are looked up and required here. No public field exposes them.
      id = R.id.ivSelectorMonth;
      ImageView monthSelector = rootView.findViewById(R.id.ivSelectorMonth);
      if (monthSelector == null) {
        break missingId;
      }

      id = R.id.ivSelectorPermanent;
      ImageView permanentSelector = rootView.findViewById(R.id.ivSelectorPermanent);
      if (permanentSelector == null) {
        break missingId;
      }

      id = R.id.ivSelectorWeekly;
      ImageView weeklySelector = rootView.findViewById(R.id.ivSelectorWeekly);
      if (weeklySelector == null) {
        break missingId;
      }

      id = R.id.ivSelectorYear;
      ImageView yearSelector = rootView.findViewById(R.id.ivSelectorYear);
      if (yearSelector == null) {
        break missingId;
      }

      id = R.id.rlBtnMonth;
      RelativeLayout monthButton = rootView.findViewById(R.id.rlBtnMonth);
      if (monthButton == null) {
        break missingId;
      }

      id = R.id.rlBtnPermanent;
      RelativeLayout permanentButton = rootView.findViewById(R.id.rlBtnPermanent);
      if (permanentButton == null) {
        break missingId;
      }

      id = R.id.rlBtnWeekly;
      RelativeLayout weeklyButton = rootView.findViewById(R.id.rlBtnWeekly);
      if (weeklyButton == null) {
        break missingId;
      }

      id = R.id.rlBtnYear;
      RelativeLayout yearButton = rootView.findViewById(R.id.rlBtnYear);
      if (yearButton == null) {
        break missingId;
      }

      id = R.id.rlTopNav;
      RelativeLayout topNav = rootView.findViewById(R.id.rlTopNav);
      if (topNav == null) {
        break missingId;
      }

      // The order of lookups decides which ID is reported. For example, if both tvBillingMessage
      // and tvYear were absent, only tvBillingMessage would appear in the exception.
      id = R.id.tvBillingMessage;
      CustomBoldTextView billingMessage = rootView.findViewById(R.id.tvBillingMessage);
      if (billingMessage == null) {
        break missingId;
      }

      id = R.id.tvBtnContinue;
      CustomBoldTextView continueButton = rootView.findViewById(R.id.tvBtnContinue);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.tvBtnRestore;
      CustomBoldTextView restoreButton = rootView.findViewById(R.id.tvBtnRestore);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.tvDiscordMonth;
      CustomBoldTextView discordMonthText = rootView.findViewById(R.id.tvDiscordMonth);
      if (discordMonthText == null) {
        break missingId;
      }

      id = R.id.tvDiscordPermanent;
      CustomBoldTextView discordPermanentText = rootView.findViewById(R.id.tvDiscordPermanent);
      if (discordPermanentText == null) {
        break missingId;
      }

      id = R.id.tvDiscordYear;
      CustomBoldTextView discordYearText = rootView.findViewById(R.id.tvDiscordYear);
      if (discordYearText == null) {
        break missingId;
      }

      id = R.id.tvMonth;
      CustomBoldTextView monthText = rootView.findViewById(R.id.tvMonth);
      if (monthText == null) {
        break missingId;
      }

      id = R.id.tvPayTip;
      CustomBoldTextView payTipText = rootView.findViewById(R.id.tvPayTip);
      if (payTipText == null) {
        break missingId;
      }

      id = R.id.tvPermanent;
      CustomBoldTextView permanentText = rootView.findViewById(R.id.tvPermanent);
      if (permanentText == null) {
        break missingId;
      }

      id = R.id.tvSaveOffWeekly;
      CustomBoldTextView saveOffWeeklyText = rootView.findViewById(R.id.tvSaveOffWeekly);
      if (saveOffWeeklyText == null) {
        break missingId;
      }

      id = R.id.tvSubscribe;
      CustomBoldTextView subscribeText = rootView.findViewById(R.id.tvSubscribe);
      if (subscribeText == null) {
        break missingId;
      }

      id = R.id.tvWeekly;
      CustomBoldTextView weeklyText = rootView.findViewById(R.id.tvWeekly);
      if (weeklyText == null) {
        break missingId;
      }

      id = R.id.tvYear;
      CustomBoldTextView yearText = rootView.findViewById(R.id.tvYear);
      if (yearText == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed in is not a RelativeLayout.
      // This check runs only after all child lookups succeed.
      return new ActivityBillingBinding((RelativeLayout) rootView, displayView, cancelButton,
          monthBorder, permanentBorder, weeklyBorder, yearBorder, monthSelector, permanentSelector,
          weeklySelector, yearSelector, monthButton, permanentButton, weeklyButton, yearButton,
          topNav, billingMessage, continueButton, restoreButton, discordMonthText,
          discordPermanentText, discordYearText, monthText, payTipText, permanentText,
          saveOffWeeklyText, subscribeText, weeklyText, yearText);
    }
    // getResourceName yields the full "package:type/name" string of the missing ID for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
