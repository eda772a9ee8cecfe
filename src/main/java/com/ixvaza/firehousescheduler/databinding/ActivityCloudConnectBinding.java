package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_cloud_connect.xml.
 */
public final class ActivityCloudConnectBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_cloud_connect.xml.
   */
  @NonNull
  public final Button actionButton;

  /**
   * A view associated with the resource activity_cloud_connect.xml.
   */
  @NonNull
  public final TextView statusTextView;

  /**
   * A view associated with the resource activity_cloud_connect.xml.
   */
  @NonNull
  public final SwitchCompat switchView;

  private ActivityCloudConnectBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull TextView statusTextView, @NonNull SwitchCompat switchView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.statusTextView = statusTextView;
    this.switchView = switchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_cloud_connect.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityCloudConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_cloud_connect.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityCloudConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cloud_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityCloudConnectBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      id = R.id.switchView;
      SwitchCompat switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      return new ActivityCloudConnectBinding((LinearLayout) rootView, actionButton, statusTextView,
          switchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
