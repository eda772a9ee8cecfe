package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_input_text.xml.
 */
public final class FormInputTextBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final TextInputLayout rootView;

  /**
   * A view associated with the resource form_input_text.xml.
   */
  @NonNull
  public final TextInputEditText editText;

  /**
   * A view associated with the resource form_input_text.xml.
   */
  @NonNull
  public final TextInputLayout labelView;

  /**
   * labelView and rootView are the same TextInputLayout, so the label's hint and error are set on
   * the root.
   */
  private FormInputTextBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText editText, @NonNull TextInputLayout labelView) {
    this.rootView = rootView;
    this.editText = editText;
    this.labelView = labelView;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_input_text.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_input_text.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view the TextInputLayout root that bind casts.
    View root = inflater.inflate(R.layout.form_input_text, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormInputTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // editText is the only child looked up by id. The label is the root itself.
      id = R.id.editText;
      TextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // A root that is not a TextInputLayout throws ClassCastException here.
      TextInputLayout labelView = (TextInputLayout) rootView;

      return new FormInputTextBinding((TextInputLayout) rootView, editText, labelView);
    }
    // This is reached only when editText was not found, and its full resource name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
