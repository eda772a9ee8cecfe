package com.ixvaza.firehousescheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixvaza.firehousescheduler.R;

/**
 * A view-binding class for the XML layout resource activity_login.xml.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The root view of the layout.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final Button aboutButton;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final EditText emailEditText;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final Button forgotPasswordButton;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final EditText nameEditText;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final EditText passwordEditText;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final Button privacyPolicyButton;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final Button proceedButton;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final EditText referralCodeEditText;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final EditText repeatPasswordEditText;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final TextView titleTextView;

  /**
   * A view associated with the resource activity_login.xml.
   */
  @NonNull
  public final Button toggleRegisterButton;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button aboutButton,
      @NonNull EditText emailEditText, @NonNull Button forgotPasswordButton,
      @NonNull EditText nameEditText, @NonNull EditText passwordEditText,
      @NonNull Button privacyPolicyButton, @NonNull Button proceedButton,
      @NonNull EditText referralCodeEditText, @NonNull EditText repeatPasswordEditText,
      @NonNull TextView titleTextView, @NonNull Button toggleRegisterButton) {
    this.rootView = rootView;
    this.aboutButton = aboutButton;
    this.emailEditText = emailEditText;
    this.forgotPasswordButton = forgotPasswordButton;
    this.nameEditText = nameEditText;
    this.passwordEditText = passwordEditText;
    this.privacyPolicyButton = privacyPolicyButton;
    this.proceedButton = proceedButton;
    this.referralCodeEditText = referralCodeEditText;
    this.repeatPasswordEditText = repeatPasswordEditText;
    this.titleTextView = titleTextView;
    this.toggleRegisterButton = toggleRegisterButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout resource activity_login.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout resource activity_login.xml and binds views for easy access.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the provided root View for easy access.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.aboutButton;
      Button aboutButton = ViewBindings.findChildViewById(rootView, id);
      if (aboutButton == null) {
        break missingId;
      }

      id = R.id.emailEditText;
      EditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      Button forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.privacyPolicyButton;
      Button privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.proceedButton;
      Button proceedButton = ViewBindings.findChildViewById(rootView, id);
      if (proceedButton == null) {
        break missingId;
      }

      id = R.id.referralCodeEditText;
      EditText referralCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (referralCodeEditText == null) {
        break missingId;
      }

      id = R.id.repeatPasswordEditText;
      EditText repeatPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (repeatPasswordEditText == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toggleRegisterButton;
      Button toggleRegisterButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleRegisterButton == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, aboutButton, emailEditText,
          forgotPasswordButton, nameEditText, passwordEditText, privacyPolicyButton, proceedButton,
          referralCodeEditText, repeatPasswordEditText, titleTextView, toggleRegisterButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
