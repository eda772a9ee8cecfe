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
 * A view-binding class for the XML layout resource form_section_footer.xml.
 */
public final class FormSectionFooterBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final TextView rootView;

  /**
   * A view associated with the resource form_section_footer.xml.
   */
  @NonNull
  public final TextView sectionFooter;

  /**
   * sectionFooter and rootView hold the same TextView, both set from one cast in bind.
   */
  private FormSectionFooterBinding(@NonNull TextView rootView, @NonNull TextView sectionFooter) {
    this.rootView = rootView;
    this.sectionFooter = sectionFooter;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_section_footer.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_section_footer.xml and binds views for easy access.
   */
  @NonNull
  public static FormSectionFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflate keeps the returned view the TextView root.
    View root = inflater.inflate(R.layout.form_section_footer, parent, false);
    // A true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormSectionFooterBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so this makes a null root fail at once with the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the footer, so no child lookup is done. A non-TextView root throws
    // ClassCastException.
    TextView sectionFooter = (TextView) rootView;

    return new FormSectionFooterBinding((TextView) rootView, sectionFooter);
  }
}
