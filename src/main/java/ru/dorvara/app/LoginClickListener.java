/*
 * Validates the login form on click and then hands the credentials to a ContactSaveTask on the
 * activity's executor. The submit button is disabled and the progress bar shown before the work is
 * queued.
 */
package ru.dorvara.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class LoginClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final EditText loginField;
  public final EditText passwordField;
  public final Button submitButton;

  public LoginClickListener(
      MainActivity activity,
      EditText loginField,
      EditText passwordField,
      Button submitButton) {
    this.activity = activity;
    this.loginField = loginField;
    this.passwordField = passwordField;
    this.submitButton = submitButton;
  }

  @Override
  public void onClick(View button) {
    // Only the login is trimmed. The password is kept exactly as typed, so leading or trailing
    // spaces are part of it.
    String login = loginField.getText().toString().trim();
    String password = passwordField.getText().toString();
    if (login.isEmpty() || password.isEmpty()) {
      activity.showError("Введите логин и пароль");
      return;
    }
    // Disabling the button stops repeat submissions while the task is queued. The button is then
    // passed on to ContactSaveTask.
    submitButton.setEnabled(false);
    if (activity.progressBar != null) activity.progressBar.setVisibility(View.VISIBLE);
    activity.executor.execute(new ContactSaveTask(activity, login, password, submitButton));
  }
}
