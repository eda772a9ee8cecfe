package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_section.xml.
 */
public final class FormSectionBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource form_section.xml.
   */
  @NonNull
  public final LinearLayout listView;

  /**
   * Private, so instances exist only after bind has found listView.
   */
  private FormSectionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout listView) {
    this.rootView = rootView;
    this.listView = listView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_section.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_section.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given for layout params only, so the returned view is this layout's root.
    View root = inflater.inflate(R.layout.form_section, parent, false);
    // Passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormSectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // listView is looked up among the root's descendants. A view with this id that is not a
      // LinearLayout throws ClassCastException.
      id = R.id.listView;
      LinearLayout listView = ViewBindings.findChildViewById(rootView, id);
      // If listView is absent, the block is left with its id so the message can name it.
      if (listView == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, separate from the listView found inside it.
      return new FormSectionBinding((LinearLayout) rootView, listView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
