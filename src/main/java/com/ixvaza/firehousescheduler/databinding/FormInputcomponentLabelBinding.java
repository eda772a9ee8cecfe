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
 * A view-binding class for the XML layout resource form_inputcomponent_label.xml.
 */
public final class FormInputcomponentLabelBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final TextView rootView;

  /**
   * The root TextView is the whole layout, so there are no child fields to bind.
   */
  private FormInputcomponentLabelBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_inputcomponent_label.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_inputcomponent_label.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done below, so bind gets the TextView
    // root.
    View root = inflater.inflate(R.layout.form_inputcomponent_label, parent, false);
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
  public static FormInputcomponentLabelBinding bind(@NonNull View rootView) {
    // @NonNull is only an annotation, so a null root is rejected here with the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException.
    return new FormInputcomponentLabelBinding((TextView) rootView);
  }
}
