package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_billing.xml.
 */
public final class ActivityBillingBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_billing.xml.
   */
  @NonNull
  public final FrameLayout formContainer;

  /**
   * A view associated with the resource activity_billing.xml.
   */
  @NonNull
  public final Button restoreButton;

  private ActivityBillingBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout formContainer,
      @NonNull Button restoreButton) {
    this.rootView = rootView;
    this.formContainer = formContainer;
    this.restoreButton = restoreButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_billing.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_billing.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityBillingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.formContainer;
      FrameLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      return new ActivityBillingBinding((LinearLayout) rootView, formContainer, restoreButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
