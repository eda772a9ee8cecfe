package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_edit_calendar.xml.
 */
public final class ActivityEditCalendarBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A view associated with the resource activity_edit_calendar.xml.
   */
  @NonNull
  public final FrameLayout editCalendarContainer;

  /**
   * A view associated with the resource activity_edit_calendar.xml.
   */
  @NonNull
  public final FrameLayout editShiftScheduleContainer;

  private ActivityEditCalendarBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout editCalendarContainer, @NonNull FrameLayout editShiftScheduleContainer) {
    this.rootView = rootView;
    this.editCalendarContainer = editCalendarContainer;
    this.editShiftScheduleContainer = editShiftScheduleContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_edit_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityEditCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_edit_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityEditCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_edit_calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityEditCalendarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.editCalendarContainer;
      FrameLayout editCalendarContainer = ViewBindings.findChildViewById(rootView, id);
      if (editCalendarContainer == null) {
        break missingId;
      }

      id = R.id.editShiftScheduleContainer;
      FrameLayout editShiftScheduleContainer = ViewBindings.findChildViewById(rootView, id);
      if (editShiftScheduleContainer == null) {
        break missingId;
      }

      return new ActivityEditCalendarBinding((FrameLayout) rootView, editCalendarContainer,
          editShiftScheduleContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
