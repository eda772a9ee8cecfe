package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_choose_calendar.xml.
 */
public final class ActivityChooseCalendarBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final ListView rootView;

  /**
   * A view associated with the resource activity_choose_calendar.xml.
   */
  @NonNull
  public final ListView listView;

  private ActivityChooseCalendarBinding(@NonNull ListView rootView, @NonNull ListView listView) {
    this.rootView = rootView;
    this.listView = listView;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_choose_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityChooseCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_choose_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityChooseCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_choose_calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityChooseCalendarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ListView listView = (ListView) rootView;

    return new ActivityChooseCalendarBinding((ListView) rootView, listView);
  }
}
