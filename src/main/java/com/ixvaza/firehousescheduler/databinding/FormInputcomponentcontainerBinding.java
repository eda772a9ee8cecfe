package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_inputcomponentcontainer.xml.
 */
public final class FormInputcomponentcontainerBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Only the root is kept, so the layout has no children bound by id.
   */
  private FormInputcomponentcontainerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_inputcomponentcontainer.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentcontainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_inputcomponentcontainer.xml and binds views for easy access.
   */
  @NonNull
  public static FormInputcomponentcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, and attaching is done separately so the returned view is
    // the FrameLayout root.
    View root = inflater.inflate(R.layout.form_inputcomponentcontainer, parent, false);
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
  public static FormInputcomponentcontainerBinding bind(@NonNull View rootView) {
    // A null root is rejected here with the parameter name, because @NonNull is not checked at run
    // time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a FrameLayout, or this cast throws ClassCastException.
    return new FormInputcomponentcontainerBinding((FrameLayout) rootView);
  }
}
