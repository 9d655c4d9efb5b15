/*
 * Wires the send-code button to LoginActivity.onViewClicked through a debouncing click listener.
 * unbind removes that listener and clears the stored references.
 */
package com.lanterex.live_test;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View sendButtonView;

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no send_verification_code_button; the text names the bound method
    // in that error.
    view = Utils.findRequiredView(source, R.id.send_verification_code_button, "method 'onViewClicked'");
    sendButtonView = view;
    // DebouncingOnClickListener ignores rapid repeat taps before it forwards the click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call to unbind fails here, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
