package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_input_switch.xml.
 */
public final class FormInputSwitchBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource form_input_switch.xml.
   */
  @NonNull
  public final TextView labelView;

  /**
   * A view associated with the resource form_input_switch.xml.
   */
  @NonNull
  public final SwitchCompat switchView;

  /**
   * Reached only from bind, after both labelView and switchView were found.
   */
  private FormInputSwitchBinding(@NonNull LinearLayout rootView, @NonNull TextView labelView,
      @NonNull SwitchCompat switchView) {
    this.rootView = rootView;
    this.labelView = labelView;
    this.switchView = switchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_input_switch.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_input_switch.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only, so the view returned here is always this layout's root.
    View root = inflater.inflate(R.layout.form_input_switch, parent, false);
    // Passing true with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormInputSwitchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // labelView is looked up first. If it is missing, switchView is never searched for.
      id = R.id.labelView;
      TextView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      id = R.id.switchView;
      // A view with this id that is not a SwitchCompat makes the assignment throw
      // ClassCastException.
      SwitchCompat switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new FormInputSwitchBinding((LinearLayout) rootView, labelView, switchView);
    }
    // The message names the missing id in "package:type/name" form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
