package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource form_inputcomponentcontainer_segmented.xml.
 */
public final class FormInputcomponentcontainerSegmentedBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the root LinearLayout is kept, so this layout binds no children by id.
   */
  private FormInputcomponentcontainerSegmentedBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource form_inputcomponentcontainer_segmented.xml and binds views for
   * easy access.
   */
  @NonNull
  public static FormInputcomponentcontainerSegmentedBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource form_inputcomponentcontainer_segmented.xml and binds views for
   * easy access.
   */
  @NonNull
  public static FormInputcomponentcontainerSegmentedBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView, so inflate returns the layout root and never the parent.
    View root = inflater.inflate(R.layout.form_inputcomponentcontainer_segmented, parent, false);
    // When true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FormInputcomponentcontainerSegmentedBinding bind(@NonNull View rootView) {
    // The explicit check makes a null root fail here with "rootView", since the annotation is not
    // enforced.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new FormInputcomponentcontainerSegmentedBinding((LinearLayout) rootView);
  }
}
