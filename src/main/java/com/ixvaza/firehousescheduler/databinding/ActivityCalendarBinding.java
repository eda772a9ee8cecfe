package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_calendar.xml.
 */
public final class ActivityCalendarBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_calendar.xml.
   */
  @NonNull
  public final Button calendarsButton;

  /**
   * A view associated with the resource activity_calendar.xml.
   */
  @NonNull
  public final FrameLayout eventListContainer;

  /**
   * A view associated with the resource activity_calendar.xml.
   */
  @NonNull
  public final Button refreshButton;

  /**
   * A view associated with the resource activity_calendar.xml.
   */
  @NonNull
  public final Button todayButton;

  private ActivityCalendarBinding(@NonNull LinearLayout rootView, @NonNull Button calendarsButton,
      @NonNull FrameLayout eventListContainer, @NonNull Button refreshButton,
      @NonNull Button todayButton) {
    this.rootView = rootView;
    this.calendarsButton = calendarsButton;
    this.eventListContainer = eventListContainer;
    this.refreshButton = refreshButton;
    this.todayButton = todayButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_calendar.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityCalendarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.calendarsButton;
      Button calendarsButton = ViewBindings.findChildViewById(rootView, id);
      if (calendarsButton == null) {
        break missingId;
      }

      id = R.id.eventListContainer;
      FrameLayout eventListContainer = ViewBindings.findChildViewById(rootView, id);
      if (eventListContainer == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.todayButton;
      Button todayButton = ViewBindings.findChildViewById(rootView, id);
      if (todayButton == null) {
        break missingId;
      }

      return new ActivityCalendarBinding((LinearLayout) rootView, calendarsButton,
          eventListContainer, refreshButton, todayButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
