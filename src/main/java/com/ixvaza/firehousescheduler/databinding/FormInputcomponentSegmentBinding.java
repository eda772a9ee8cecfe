package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_inputcomponent_segment.xml.
 */
public final class FormInputcomponentSegmentBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final AppCompatButton rootView;

  /**
   * The layout is a single AppCompatButton with no children to bind.
   */
  private FormInputcomponentSegmentBinding(@NonNull AppCompatButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatButton getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_inputcomponent_segment.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentSegmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_inputcomponent_segment.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentSegmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the button itself the returned view.
    View root = inflater.inflate(R.layout.form_inputcomponent_segment, parent, false);
    // This needs a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormInputcomponentSegmentBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at run time, so this check fails early with "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an AppCompatButton throws ClassCastException.
    return new FormInputcomponentSegmentBinding((AppCompatButton) rootView);
  }
}
