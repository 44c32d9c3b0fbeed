/*
 * Runs the login screen. onCreate sends the user to StartActivity when no username is stored,
 * unless this launch came from there; otherwise it wires the two fields and the button to
 * listeners. Progress state always goes through setProgressVisible, which posts a
 * LoginAttemptRunnable to the UI thread, and events, resumes and refreshes all end there. Dialogs
 * are built by numeric id in onCreateDialog and refilled in onPrepareDialog, and dialogId records
 * the last one so dismissCurrentDialog can close it. syncWithService shows one queued service
 * problem, while reloadItems saves credentials and starts the next activity with request code 1,
 * whose result onActivityResult handles.
 */
package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.ParcelableProblem;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.service.ProblemQueue;
import com.lanladex.android.service.ServiceException;
import app.event2.EventListener;
import app.event2.EventType;

import java.util.EnumSet;

public class LoginActivity extends BaseActivity implements EventListener {

  EditText usernameField;
  EditText passwordField;

  /**
   * Forwards to the stored preference, read with this activity as the context.
   */
  static boolean isAutoLogin(LoginActivity activity) {
    return AppPreferences.isAutoLogin(activity);
  }

  /** Set once the stored credentials logged in on their own; later logins need the button. */
  private boolean autoLoginDone;

  /** An automatic login with the stored credentials is due. */
  static boolean isLoginPending(LoginActivity activity) {
    // Stays true until reloadItems runs with auto-login enabled and sets autoLoginDone; after that
    // it is false for the rest of this instance.
    return AppPreferences.isAutoLogin(activity) && !activity.autoLoginDone;
  }

  /** Logs in with the typed credentials (login button, keyboard action, after a new PIN). */
  static void attemptLogin(LoginActivity activity) {
    // Only switches the progress state on; the work happens in the LoginAttemptRunnable that
    // setProgressVisible posts.
    activity.setProgressVisible(true);
  }

  /** The connection problem dialog was closed: no dialog is tracked, and the state is looked at again. */
  static void onConnectionDialogClosed(LoginActivity activity) {
    // Resetting to -1 makes dismissCurrentDialog do nothing until another dialog is created or
    // prepared.
    activity.dialogId = -1;
    activity.setProgressVisible(false);
  }

  /** The bound service, or null while none is bound; a login attempt shows the PIN dialog on a ServiceException. */
  final LanladexService getService() throws ServiceException {
    // Delegates to BaseActivity's getLanladexService; any ServiceException propagates to the
    // caller.
    return getLanladexService();
  }

  static void showProgress(LoginActivity activity) {
    activity.setProgressVisible(true);
  }

  // stops the service and terminates the whole process
  static void shutdown(LoginActivity activity) {
    // The service is asked to stop first, because System.exit ends the process at once and skips
    // the normal activity lifecycle.
    activity.getLanladexService().stopSelf();
    System.exit(0);
  }

  final void setProgressVisible(final boolean visible) {
    // Posting through runOnUiThread lets callers on any thread, such as event callbacks, use this;
    // on the UI thread the runnable runs immediately.
    runOnUiThread(new LoginAttemptRunnable(this, visible));
  }

  /**
   * -1 means no dialog is tracked.
   */
  private int dialogId = -1;

  @Override
  public Dialog onCreateDialog(final int id, Bundle args) {
    // Recording the id here and again in onPrepareDialog lets dismissCurrentDialog close whichever
    // dialog was shown last.
    dialogId = id;
    Dialog dlg;
    // Ids: 1 is a cancelable startup spinner, 2 a non-cancelable sign-in progress, 3 a problem
    // without retry, 4 a retryable problem, and 34 the PIN dialog; any other id goes to the
    // superclass. Ids 2, 3 and 4 read args, so a null bundle would throw.
    switch (id) {
      case 1:
        dlg = new ProgressDialog(this);
        final ProgressDialog d = (ProgressDialog) dlg;
        d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The auto-login title is added only when auto-login is on; the message is always the
        // starting text.
        if (AppPreferences.isAutoLogin(this)) {
          d.setTitle(R.string.autologin);
        }
        d.setMessage(getString(R.string.starting));
        d.setCancelable(true);
        d.setOnCancelListener(new LoginCancelListener(this));
        break;
      case 2:
        dlg = new ProgressDialog(this);
        final ProgressDialog pd = (ProgressDialog) dlg;
        pd.setProgress(0);
        if (AppPreferences.isAutoLogin(this)) {
          pd.setTitle(R.string.autologin);
        }
        // For example, a username of "ann" is formatted into the signIn_msg placeholder.
        String user = args.getString("extra.username");
        pd.setMessage(String.format(getString(R.string.signIn_msg), user));
        pd.setCancelable(false);
        break;
      case 3:
        final ParcelableProblem problem = args.getParcelable("extra.problem");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(problem.getTitle(this));
        builder.setMessage(problem.getMessage(this));
        builder.setCancelable(false);
        
        // Network problems get a button that opens network settings; every other problem gets a
        // shutdown button.
        if(problem.isNetworkError()) {
          builder.setNeutralButton(R.string.network_settings, new OpenSettingsClickListener(LoginActivity.this));
        } else {
          builder.setNeutralButton(R.string.button_shutdown, new DialogDismissClickListener(LoginActivity.this));
        }
        
        dlg = builder.create();
        break;
      case 4:
        final ParcelableProblem problem2 = args.getParcelable("extra.problem");
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Unlike dialog 3, this one can be cancelled. Cancelling goes to
        // DialogDismissCancelListener, while OK goes to ClearCredentialsDismissListener.
        b.setCancelable(true);
        b.setTitle(problem2.getTitle(this));
        b.setMessage(problem2.getMessage(this));
        b.setOnCancelListener(new DialogDismissCancelListener(this));
        b.setNeutralButton(android.R.string.ok,
          new ClearCredentialsDismissListener(this));
        dlg = b.create();
        break;
      default:
        dlg = super.onCreateDialog(id);
        break;
      case 34:
        final PinDialog pinDialog = new PinDialog(this, this);
        dlg = pinDialog.create();
        break;
    }
    return dlg;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog, Bundle args) {
    // Runs each time a cached dialog is shown again, so the title and message are refreshed from
    // the new args.
    this.dialogId = id;
    switch(id) {
      case 2:
        if (AppPreferences.isAutoLogin(this)) {
          dialog.setTitle(R.string.autologin);
        }
        // Dialog 2 is created as a ProgressDialog, which extends AlertDialog, so the cast holds.
        final AlertDialog alert = (AlertDialog) dialog;

        String user = args.getString("extra.username");
        alert.setMessage(String.format(getString(R.string.signIn_msg), user));
        break;
      case 3:
        final ParcelableProblem problem = args.getParcelable("extra.problem");
        dialog.setTitle(problem.getTitle(this));
        ((AlertDialog) dialog).setMessage(problem.getMessage(this));
        break;
      case 4:
        final ParcelableProblem problem2 = args.getParcelable("extra.problem");
        dialog.setTitle(problem2.getTitle(this));
        ((AlertDialog) dialog).setMessage(problem2.getMessage(this));
        break;
      default:
        super.onPrepareDialog(id, dialog);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is used both for the dashboard/share activity and for account creation.
    // Result 1 clears the password and focuses it, and results 3 and 4 leave the screen as it is.
    // Any other result, including RESULT_OK (-1) and RESULT_CANCELED (0), finishes this screen.
    switch (requestCode) {
    case 1:
      switch (resultCode) {
      case 1:
        passwordField.setText("");
        passwordField.requestFocus();
        break;
      case 3:
      case 4:
        // no-op
        break;
      default:
        finish();
      break;
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
  }

  @Override
  public final void refresh() {
    // Skipped while finishing, so no progress update is posted to an activity that is going away.
    if (!isFinishing()) {
      setProgressVisible(false);
    }
  }

  @Override
  public final void reloadItems() {
    super.reloadItems();
    // With auto-login on, only the done flag is set, which makes isLoginPending false. Otherwise
    // the typed username is trimmed and saved with the password, which is saved untrimmed.
    if (AppPreferences.isAutoLogin(this)) {
        autoLoginDone = true;
    } else {
      AppPreferences.saveCredentials(LoginActivity.this, usernameField.getText().toString().trim(),
          passwordField.getText().toString());
    }
    final Intent intent = getIntent();
    Intent target;
    // SEND and SEND_MULTIPLE intents are forwarded to ShareActivity with their extras, action,
    // data and type copied; without extras the screen shows a toast and finishes.
    if (intent != null && ("android.intent.action.SEND".equals(intent.getAction())
        || "android.intent.action.SEND_MULTIPLE".equals(intent.getAction()))) {
      // shared from another app, show the sharing activity
      if (intent.getExtras() == null) {
        Toast.makeText(this, "Could not find files to share.", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      target = new Intent(this, ShareActivity.class);
      target.putExtras(intent.getExtras());
      target.setAction(intent.getAction());
      target.setDataAndType(intent.getData(), intent.getType());
    } else {
      target = new Intent(this, DashboardActivity.class);
      // The newAccount flag is copied only when the incoming intent has it.
      if (getIntent() != null && getIntent().hasExtra("extra.newAccount")) {
        target.putExtra("extra.newAccount",
          getIntent().getBooleanExtra("extra.newAccount", false));
      }
    }
    // Started for result so that onActivityResult decides whether the login screen stays or
    // finishes.
    startActivityForResult(target, 1);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers for the same two event types that onPause (only when finishing) and onDestroy
    // unregister.
    getLanladexApplication().getEventManager().register(this, EnumSet.of(
      EventType.STARTUP_DONE,
      EventType.LOGIN_DONE));
    // Clears the progress state on each resume.
    setProgressVisible(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (this.isFinishing()) {
      getLanladexApplication().getEventManager().unregister(this, EnumSet.of(
          EventType.STARTUP_DONE,
          EventType.LOGIN_DONE));
    }
  }

  @Override
  public void onDestroy() {
    getLanladexApplication().getEventManager().unregister(this, EnumSet.of(
        EventType.STARTUP_DONE,
        EventType.LOGIN_DONE));
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.create_account_menu_item, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_create_account:
        Intent intent = new Intent(this, CreateAccountActivity.class);
        // Uses request code 1 as well, so returning from account creation goes through the same
        // result handling as returning from the dashboard.
        startActivityForResult(intent, 1);
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // The extra lets StartActivity open this screen even when no username is stored. Otherwise the
    // user is sent there, and this activity finishes before any layout is set.
    if (!intent.getBooleanExtra("extra.fromStartActivity", false)
        && AppPreferences.isUsernameUnset(this)) {
      startActivity(new Intent(this, StartActivity.class));
      finish();
      return;
    }

    setContentView(R.layout.login_view);
    Button loginButton = findViewById(R.id.loginButton);
    // A single watcher is shared by both fields and given the login button.
    LoginFieldsTextWatcher flogin = new LoginFieldsTextWatcher(LoginActivity.this, loginButton);
    usernameField = findViewById(R.id.userInput);
    usernameField.addTextChangedListener(flogin);
    passwordField = findViewById(R.id.passwordInput);
    passwordField.addTextChangedListener(flogin);

    // Pre-fills the stored username; the password field starts empty.
    usernameField.setText(AppPreferences.getUsername(this));

    loginButton.setOnClickListener(new HideKeyboardClickListener(this));

  }

  @Override
  public final void onEvent(EventType eventType, Object eventData) {
     // Either registered event type only refreshes the progress state; eventData is ignored.
     setProgressVisible(false);
  }

  @Override
  public final void syncWithService() {
    // Only one problem is taken per call, and the rest stay queued.
    ProblemQueue problems = getLanladexService().getProblemQueue();
    if (problems.hasProblems()) {
      ParcelableProblem problem = problems.poll();
      // The tracked dialog is closed before the problem dialog replaces it.
      dismissCurrentDialog();
      Bundle b = new Bundle();
      b.putParcelable("extra.problem", problem);
      if (problem.isRetryable()) {
        showDialog(4, b);
      } else {
        showDialog(3, b);
      }
    }
  }

  final void dismissCurrentDialog() {
    // dismissDialog throws IllegalArgumentException for an id that was never shown through
    // showDialog. The exception is swallowed, and the tracking is reset either way.
    if (dialogId != -1) {
        try {
      dismissDialog(dialogId);
        } catch(IllegalArgumentException e) {
            // ignore
        }
      dialogId = -1;
    }
  }
}
