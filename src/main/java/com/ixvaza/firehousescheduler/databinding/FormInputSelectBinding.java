package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_input_select.xml.
 */
public final class FormInputSelectBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A view associated with the resource form_input_select.xml.
   */
  @NonNull
  public final ImageButton downButton;

  /**
   * A view associated with the resource form_input_select.xml.
   */
  @NonNull
  public final TextInputEditText editButton;

  /**
   * A view associated with the resource form_input_select.xml.
   */
  @NonNull
  public final ConstraintLayout labelView;

  /**
   * labelView is the same ConstraintLayout as rootView, not a separate child.
   */
  private FormInputSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton downButton, @NonNull TextInputEditText editButton,
      @NonNull ConstraintLayout labelView) {
    this.rootView = rootView;
    this.downButton = downButton;
    this.editButton = editButton;
    this.labelView = labelView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_input_select.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_input_select.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the layout root rather than the parent.
    View root = inflater.inflate(R.layout.form_input_select, parent, false);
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
  public static FormInputSelectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // downButton is checked before editButton. If both are missing, only downButton is named in
      // the exception.
      id = R.id.downButton;
      ImageButton downButton = ViewBindings.findChildViewById(rootView, id);
      if (downButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      TextInputEditText editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      // labelView is not looked up by id. It is the root cast again, so both fields refer to one
      // object.
      ConstraintLayout labelView = (ConstraintLayout) rootView;

      return new FormInputSelectBinding((ConstraintLayout) rootView, downButton, editButton,
          labelView);
    }
    // id holds whichever lookup failed last, and this turns it into "package:type/name" for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
