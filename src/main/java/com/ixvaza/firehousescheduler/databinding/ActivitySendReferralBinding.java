package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_send_referral.xml.
 */
public final class ActivitySendReferralBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_send_referral.xml.
   */
  @NonNull
  public final TextView referralCodeTextView;

  /**
   * A view associated with the resource activity_send_referral.xml.
   */
  @NonNull
  public final Button shareReferralCodeButton;

  private ActivitySendReferralBinding(@NonNull LinearLayout rootView,
      @NonNull TextView referralCodeTextView, @NonNull Button shareReferralCodeButton) {
    this.rootView = rootView;
    this.referralCodeTextView = referralCodeTextView;
    this.shareReferralCodeButton = shareReferralCodeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_send_referral.xml and binds views for easy access.
   */
  @NonNull
  public static ActivitySendReferralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_send_referral.xml and binds views for easy access.
   */
  @NonNull
  public static ActivitySendReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_send_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivitySendReferralBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.referralCodeTextView;
      TextView referralCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (referralCodeTextView == null) {
        break missingId;
      }

      id = R.id.shareReferralCodeButton;
      Button shareReferralCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (shareReferralCodeButton == null) {
        break missingId;
      }

      return new ActivitySendReferralBinding((LinearLayout) rootView, referralCodeTextView,
          shareReferralCodeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
