package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_section_header.xml.
 */
public final class FormSectionHeaderBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final TextView rootView;

  /**
   * A view associated with the resource form_section_header.xml.
   */
  @NonNull
  public final TextView sectionHeader;

  /**
   * sectionHeader and rootView hold the same TextView, both taken from the single cast in bind.
   */
  private FormSectionHeaderBinding(@NonNull TextView rootView, @NonNull TextView sectionHeader) {
    this.rootView = rootView;
    this.sectionHeader = sectionHeader;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_section_header.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_section_header.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params, so the TextView root is what bind receives.
    View root = inflater.inflate(R.layout.form_section_header, parent, false);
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
  public static FormSectionHeaderBinding bind(@NonNull View rootView) {
    // A null root is rejected here with the parameter name, since the annotation does not check at
    // run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The header is the root itself. A root that is not a TextView throws ClassCastException.
    TextView sectionHeader = (TextView) rootView;

    return new FormSectionHeaderBinding((TextView) rootView, sectionHeader);
  }
}
