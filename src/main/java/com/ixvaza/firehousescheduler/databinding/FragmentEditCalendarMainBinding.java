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
 * A view-binding class for the XML layout resource fragment_edit_calendar_main.xml.
 */
public final class FragmentEditCalendarMainBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the root is kept, so this layout binds no child views by id.
   */
  private FragmentEditCalendarMainBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource fragment_edit_calendar_main.xml and binds views for easy access.
   */
  @NonNull
  public static FragmentEditCalendarMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource fragment_edit_calendar_main.xml and binds views for easy access.
   */
  @NonNull
  public static FragmentEditCalendarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately, so inflate returns the LinearLayout root rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_edit_calendar_main, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static FragmentEditCalendarMainBinding bind(@NonNull View rootView) {
    // @NonNull does not stop a null at run time, so this check fails early with "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new FragmentEditCalendarMainBinding((LinearLayout) rootView);
  }
}
