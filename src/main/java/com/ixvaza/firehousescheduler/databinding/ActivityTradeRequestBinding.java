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
 * A view-binding class for the XML layout resource activity_trade_request.xml.
 */
public final class ActivityTradeRequestBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A view associated with the resource activity_trade_request.xml.
   */
  @NonNull
  public final FrameLayout formContainer;

  private ActivityTradeRequestBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout formContainer) {
    this.rootView = rootView;
    this.formContainer = formContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_trade_request.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityTradeRequestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_trade_request.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityTradeRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_trade_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityTradeRequestBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout formContainer = (FrameLayout) rootView;

    return new ActivityTradeRequestBinding((FrameLayout) rootView, formContainer);
  }
}
