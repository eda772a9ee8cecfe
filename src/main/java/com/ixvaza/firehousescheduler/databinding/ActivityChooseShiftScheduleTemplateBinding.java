package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_choose_shift_schedule_template.xml.
 */
public final class ActivityChooseShiftScheduleTemplateBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A view associated with the resource activity_choose_shift_schedule_template.xml.
   */
  @NonNull
  public final RecyclerView listView;

  /**
   * A view associated with the resource activity_choose_shift_schedule_template.xml.
   */
  @NonNull
  public final SearchView searchView;

  /**
   * A view associated with the resource activity_choose_shift_schedule_template.xml.
   */
  @NonNull
  public final Button toggleViewButton;

  private ActivityChooseShiftScheduleTemplateBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView listView, @NonNull SearchView searchView,
      @NonNull Button toggleViewButton) {
    this.rootView = rootView;
    this.listView = listView;
    this.searchView = searchView;
    this.toggleViewButton = toggleViewButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_choose_shift_schedule_template.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityChooseShiftScheduleTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_choose_shift_schedule_template.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityChooseShiftScheduleTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_choose_shift_schedule_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityChooseShiftScheduleTemplateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.listView;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toggleViewButton;
      Button toggleViewButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleViewButton == null) {
        break missingId;
      }

      return new ActivityChooseShiftScheduleTemplateBinding((LinearLayout) rootView, listView,
          searchView, toggleViewButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
