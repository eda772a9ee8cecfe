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
 * A view-binding class for the XML layout resource activity_migrate_legacy_data.xml.
 */
public final class ActivityMigrateLegacyDataBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_migrate_legacy_data.xml.
   */
  @NonNull
  public final Button importButton;

  /**
   * A view associated with the resource activity_migrate_legacy_data.xml.
   */
  @NonNull
  public final Button skipButton;

  /**
   * A view associated with the resource activity_migrate_legacy_data.xml.
   */
  @NonNull
  public final LinearLayout statusContainer;

  /**
   * A view associated with the resource activity_migrate_legacy_data.xml.
   */
  @NonNull
  public final TextView statusTextView;

  private ActivityMigrateLegacyDataBinding(@NonNull LinearLayout rootView,
      @NonNull Button importButton, @NonNull Button skipButton,
      @NonNull LinearLayout statusContainer, @NonNull TextView statusTextView) {
    this.rootView = rootView;
    this.importButton = importButton;
    this.skipButton = skipButton;
    this.statusContainer = statusContainer;
    this.statusTextView = statusTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_migrate_legacy_data.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityMigrateLegacyDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_migrate_legacy_data.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityMigrateLegacyDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_migrate_legacy_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityMigrateLegacyDataBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.importButton;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      return new ActivityMigrateLegacyDataBinding((LinearLayout) rootView, importButton, skipButton,
          statusContainer, statusTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
