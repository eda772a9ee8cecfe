package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_input_info_compact.xml.
 */
public final class FormInputInfoCompactBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource form_input_info_compact.xml.
   */
  @NonNull
  public final TextView labelView;

  /**
   * A view associated with the resource form_input_info_compact.xml.
   */
  @NonNull
  public final TextView value1View;

  /**
   * A view associated with the resource form_input_info_compact.xml.
   */
  @NonNull
  public final TextView value2View;

  private FormInputInfoCompactBinding(@NonNull LinearLayout rootView, @NonNull TextView labelView,
      @NonNull TextView value1View, @NonNull TextView value2View) {
    this.rootView = rootView;
    this.labelView = labelView;
    this.value1View = value1View;
    this.value2View = value2View;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_input_info_compact.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputInfoCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_input_info_compact.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputInfoCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so inflate always returns the layout's own root rather
    // than the parent, which is the view bind expects. The parent still supplies the layout
    // params.
    View root = inflater.inflate(R.layout.form_input_info_compact, parent, false);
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
  public static FormInputInfoCompactBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The views are checked in the order labelView, value1View, value2View. Only the first one
    // missing is reported, and the ones after it are not looked up.
    missingId: {
      id = R.id.labelView;
      TextView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      id = R.id.value1View;
      TextView value1View = ViewBindings.findChildViewById(rootView, id);
      if (value1View == null) {
        break missingId;
      }

      id = R.id.value2View;
      TextView value2View = ViewBindings.findChildViewById(rootView, id);
      if (value2View == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new FormInputInfoCompactBinding((LinearLayout) rootView, labelView,
          value1View, value2View);
    }
    // getResourceName turns the id into its full "package:type/name" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
