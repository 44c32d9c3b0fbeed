/*
 * Account sign-up screen: onCreate wires six input fields to a CreateAccountClickListener and
 * shows the terms text with a tappable link. startAccountCreation runs a CreateAccountTask inside
 * a ProgressTask that shows dialog 8 while it works. All dialogs are built by id in
 * onCreateDialog, and the failure dialog's message is refreshed in onPrepareDialog before each
 * display. Pressing back reports result code 4 to the caller.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.lanladex.android.R;
import com.lanladex.android.LanladexApplication;
import app.crypto.KeyPairGeneratorThread;
import app.resources.Messages;
import task.ProgressTask;

public class CreateAccountActivity extends Activity implements ListHost {

	/**
	 * Created at the end of onCreate; this file only constructs it.
	 */
	KeyPairGeneratorThread accountFacade;
	private ActivityDelegate activityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		activityHelper = ActivityDelegate.create(this);
		activityHelper.addActionBarButtons();
		((LanladexApplication) getApplication()).putContext(getClass().getCanonicalName(), this);

		final TextView usernameInput = findViewById(R.id.userInput);
		final TextView emailInput = findViewById(R.id.emailInput);
		final TextView passwordInput = findViewById(R.id.passwordInput);
		final TextView passwordRetypeInput = findViewById(R.id.passwordInputConfirm);
		final TextView passwordHintInput = findViewById(R.id.passwordHint);
		final TextView promocodeInput = findViewById(R.id.promocodeInput);

		final TextView terms = findViewById(R.id.terms);
		// Auto-linking is turned off so only the explicit anchor becomes a link. The terms string
		// takes the opening and closing anchor tags as its two format arguments, and
		// LinkMovementMethod makes that link respond to taps.
		terms.setAutoLinkMask(0);
		terms.setText(Html.fromHtml(String.format(getString(R.string.create_account_terms), "<a href=\"http://www.cloudstore.example/about/terms\">", "</a>")));
		terms.setMovementMethod(LinkMovementMethod.getInstance());

		final Button createButton = findViewById(R.id.createButton);
		// The listener holds all six field views, so it reads their current text at click time.
		createButton.setOnClickListener(new CreateAccountClickListener(this, usernameInput, passwordInput, emailInput, passwordRetypeInput, passwordHintInput, promocodeInput));
		accountFacade = new KeyPairGeneratorThread();

	}

	/**
	 * Only username and password go into the extras Bundle; email, hint and promo code reach
	 * CreateAccountTask directly, and the task gets the same Bundle.
	 */
	protected final void startAccountCreation(final String username, final String email, final String password, final String passwordHint, final String promocode) {
		Bundle extras = new Bundle();
		extras.putString("extra.username", username);
		extras.putString("extra.password", password);

		final ProgressTask progressTask = new ProgressTask(this, extras, new CreateAccountTask(this, username, email, password, passwordHint, promocode, extras));
		// Id 8 is the indeterminate, non-cancelable progress dialog built in onCreateDialog.
		progressTask.setDialogId(8);
		progressTask.execute();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle intent) {

		// Runs before each display of an already created dialog. For id 31, a true
		// "extra.connectionProblem" flag shows the generic failure text; otherwise the
		// "extra.error" string is shown. This is needed because onCreateDialog builds dialog 31
		// only once, with the first error.
		switch (id) {
		case 31:
			if (intent.getBoolean("extra.connectionProblem", false)) {
				((AlertDialog) dialog).setMessage(getString(R.string.create_account_failed_text));
			} else {
				((AlertDialog) dialog).setMessage(intent.getString("extra.error"));
			}
			break;
		default:
			super.onPrepareDialog(id, dialog, intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle intent) {
		Dialog dialog = null;
		// Id 8 is progress, 30 is the password notice leading to login, 31 is creation failure,
		// and 33 is a weak-password warning.
		switch (id) {
		case 8:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setTitle(getString(R.string.create_account));
			((ProgressDialog) dialog).setMessage(Messages.translate("CreateAccountWizardFacade.8"));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		case 30:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.login_password));
			builder.setMessage(Messages.translate("CreateNewAccountDialog.PasswordNotice"));
			builder.setCancelable(false);
			builder.setNeutralButton(android.R.string.ok, new GoToLoginListener(this));
			dialog = builder.create();
		}
			break;
		case 31:
		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.create_account_failed_title));
				builder.setMessage(intent.getString("extra.error"));
				builder.setNeutralButton(android.R.string.ok, new CancelDialogListener(this));
				dialog = builder.create();
		}
			break;
		case 33:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.create_account_weak_password_title));
			builder.setMessage(getString(R.string.create_account_weak_password_text));
			builder.setNegativeButton(android.R.string.cancel, new DismissDialogListener3(this));
			// OK on the weak-password warning hands control to RetryCreateAccountListener; Cancel
			// only dismisses.
			builder.setPositiveButton(android.R.string.ok, new RetryCreateAccountListener(this));
			dialog = builder.create();
		}
			break;
		default:
			// Unknown ids go to the single-argument super method, so the Bundle is not passed on.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public final Activity getActivity() {
		return this;

	}

	@Override
	public final void refresh() {
	}

	@Override
	public final void showProgress() {
	}

	@Override
	public final void reloadItems() {
	}

	@Override
	public final void syncWithService() {
		activityHelper.showPendingProblem();
	}
	
	@Override
	public void onBackPressed() {
		// Sets result code 4 before the back press finishes the activity, so the caller can tell a
		// back-out apart from other results.
		setResult(4);
		super.onBackPressed();
	}

}
