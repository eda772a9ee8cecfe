package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_month_picker.xml.
 */
public final class ActivityMonthPickerBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final GridView rootView;

  /**
   * A view associated with the resource activity_month_picker.xml.
   */
  @NonNull
  public final GridView monthPickerGridView;

  private ActivityMonthPickerBinding(@NonNull GridView rootView,
      @NonNull GridView monthPickerGridView) {
    this.rootView = rootView;
    this.monthPickerGridView = monthPickerGridView;
  }

  @Override
  @NonNull
  public GridView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_month_picker.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityMonthPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_month_picker.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityMonthPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_month_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityMonthPickerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    GridView monthPickerGridView = (GridView) rootView;

    return new ActivityMonthPickerBinding((GridView) rootView, monthPickerGridView);
  }
}
