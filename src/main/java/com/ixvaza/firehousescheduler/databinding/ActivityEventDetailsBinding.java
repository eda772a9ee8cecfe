package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;
import com.ixvaza.firehousescheduler.components.CircleView;

/**
 * A view-binding class for the XML layout resource activity_event_details.xml.
 */
public final class ActivityEventDetailsBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView alertTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView alertTitleTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final CircleView calendarCircleView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView calendarNameTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView contactTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView contactTitleTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final Button deleteButton;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView eventDetailsTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView eventTitleTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView eventTypeTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView notesTextView;

  /**
   * A view associated with the resource activity_event_details.xml.
   */
  @NonNull
  public final TextView notesTitle;

  private ActivityEventDetailsBinding(@NonNull ScrollView rootView, @NonNull TextView alertTextView,
      @NonNull TextView alertTitleTextView, @NonNull CircleView calendarCircleView,
      @NonNull TextView calendarNameTextView, @NonNull TextView contactTextView,
      @NonNull TextView contactTitleTextView, @NonNull Button deleteButton,
      @NonNull TextView eventDetailsTextView, @NonNull TextView eventTitleTextView,
      @NonNull TextView eventTypeTextView, @NonNull TextView notesTextView,
      @NonNull TextView notesTitle) {
    this.rootView = rootView;
    this.alertTextView = alertTextView;
    this.alertTitleTextView = alertTitleTextView;
    this.calendarCircleView = calendarCircleView;
    this.calendarNameTextView = calendarNameTextView;
    this.contactTextView = contactTextView;
    this.contactTitleTextView = contactTitleTextView;
    this.deleteButton = deleteButton;
    this.eventDetailsTextView = eventDetailsTextView;
    this.eventTitleTextView = eventTitleTextView;
    this.eventTypeTextView = eventTypeTextView;
    this.notesTextView = notesTextView;
    this.notesTitle = notesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_event_details.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityEventDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_event_details.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityEventDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_event_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityEventDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alertTextView;
      TextView alertTextView = ViewBindings.findChildViewById(rootView, id);
      if (alertTextView == null) {
        break missingId;
      }

      id = R.id.alertTitleTextView;
      TextView alertTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (alertTitleTextView == null) {
        break missingId;
      }

      id = R.id.calendarCircleView;
      CircleView calendarCircleView = ViewBindings.findChildViewById(rootView, id);
      if (calendarCircleView == null) {
        break missingId;
      }

      id = R.id.calendarNameTextView;
      TextView calendarNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (calendarNameTextView == null) {
        break missingId;
      }

      id = R.id.contactTextView;
      TextView contactTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactTextView == null) {
        break missingId;
      }

      id = R.id.contactTitleTextView;
      TextView contactTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactTitleTextView == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.eventDetailsTextView;
      TextView eventDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (eventDetailsTextView == null) {
        break missingId;
      }

      id = R.id.eventTitleTextView;
      TextView eventTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (eventTitleTextView == null) {
        break missingId;
      }

      id = R.id.eventTypeTextView;
      TextView eventTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (eventTypeTextView == null) {
        break missingId;
      }

      id = R.id.notesTextView;
      TextView notesTextView = ViewBindings.findChildViewById(rootView, id);
      if (notesTextView == null) {
        break missingId;
      }

      id = R.id.notesTitle;
      TextView notesTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesTitle == null) {
        break missingId;
      }

      return new ActivityEventDetailsBinding((ScrollView) rootView, alertTextView,
          alertTitleTextView, calendarCircleView, calendarNameTextView, contactTextView,
          contactTitleTextView, deleteButton, eventDetailsTextView, eventTitleTextView,
          eventTypeTextView, notesTextView, notesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
