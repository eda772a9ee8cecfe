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
 * A view-binding class for the XML layout resource form_input_label.xml.
 */
public final class FormInputLabelBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final TextView rootView;

  /**
   * A view associated with the resource form_input_label.xml.
   */
  @NonNull
  public final TextView labelView;

  /**
   * rootView and labelView hold the same TextView object, both taken from the single cast in bind.
   */
  private FormInputLabelBinding(@NonNull TextView rootView, @NonNull TextView labelView) {
    this.rootView = rootView;
    this.labelView = labelView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_input_label.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_input_label.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, so the returned view is always this layout's
    // root.
    View root = inflater.inflate(R.layout.form_input_label, parent, false);
    // A true flag with a null parent fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormInputLabelBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so this check makes a null root fail at once with the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the label, so no lookup is needed. A root that is not a TextView throws
    // ClassCastException.
    TextView labelView = (TextView) rootView;

    return new FormInputLabelBinding((TextView) rootView, labelView);
  }
}
