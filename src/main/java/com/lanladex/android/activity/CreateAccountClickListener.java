/*
 * Checks the account form when its button is pressed. The outcome is one of three: account
 * creation starts, a weak-password warning appears, or an error dialog appears. Each check throws
 * ResponseMessage on failure, so the first failing check ends the flow. Its message then goes into
 * the dialog bundle under "extra.error".
 */
package com.lanladex.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.access.FileName;
import app.access.LoginName;
import app.contact.EmailContact;
import app.domain.FeedbackException;
import app.resources.Messages;
import protocol.InvalidEmailException;
import protocol.InvalidFileNameException;
import protocol.NameTooShortException;
import protocol.ResponseMessage;
import session3.UserSession;

import java.util.regex.Pattern;

final class CreateAccountClickListener
implements
	View.OnClickListener
{
	final CreateAccountActivity activity;
	
	/**
	 * Read on every click, so the values always match what is on screen.
	 */
	final TextView userField, passwordField, emailField, passwordHintField, promocodeField, unusedField;
	
	CreateAccountClickListener(final CreateAccountActivity activity, final TextView userField, final TextView passwordField, final TextView emailField, final TextView passwordHintField, final TextView promocodeField, final TextView unusedField )
	{
		this.activity = activity;
		
		this.userField = userField;
		this.passwordField = passwordField;
		this.emailField = emailField;
		this.passwordHintField = passwordHintField;
		this.promocodeField = promocodeField;
		this.unusedField = unusedField;
	}//CreateAccountClickListener()
	
	@Override
	public final void onClick(final View view)
	{
		boolean checkPassed = true;
		// Carries the username and password to whichever dialog ends up shown.
		Bundle data = new Bundle();
		
		data.putString("extra.username", this.userField.getText().toString().trim());
		data.putString("extra.password", this.passwordField.getText().toString());
		
		try
		{
			String username = this.userField.getText().toString().trim();
			
			try
			{
				// The limit applies after trimming: " abc " becomes "abc", which has 3 characters
				// and is refused.
				if (username.length() < 4)
				{
					throw new NameTooShortException(4);
				}

				if (!FileName.isPortable(username))
				{
					throw new ResponseMessage(
							Messages.translate("CreateNewAccountDialog.InvalidUsername"));
				}

				// Built only for its validation; an InvalidFileNameException becomes a
				// ResponseMessage.
				new LoginName(username);
			}
			catch (final NameTooShortException e)
			{
				throw new ResponseMessage(e.getMessage());
			}
			catch (final InvalidFileNameException e)
			{
				throw new ResponseMessage(e.getMessage());
			}
			
			String email = this.emailField.getText().toString().trim();
			
			try
			{
				// An empty trimmed address gets its own message. Other bad addresses fail in the
				// EmailContact constructor with InvalidEmailException.
				if (email.length() == 0)
				{
					throw new ResponseMessage(
							Messages.translate("CreateNewAccountDialog.InvalidEmail"));
				}

				new EmailContact(email, true);
			}
			catch (final InvalidEmailException e)
			{
				throw new ResponseMessage(e.getMessage());
			}
			
			try
			{
				// Password and hint are checked together, untrimmed. A FeedbackException's message
				// becomes the error text.
				UserSession.checkCredentials(this.passwordField.getText().toString(), this.passwordHintField.getText().toString());
			}
			catch ( final FeedbackException e )
			{
				throw new ResponseMessage(e.getMessage());
			}
			
			String password = this.passwordField.getText().toString();
			
			// Weak means one of three things: under 8 characters; letters only and under 10; or
			// lowercase letters only and under 12. So "Abcdefgh" is weak, "Abcdefghij" passes,
			// "abcdefghij" is weak and "abcdefg1" passes.
			if ( password.length() < 8 || ( password.length() < 10 && Pattern.matches("[a-zA-Z]*", password ) )
					|| ( password.length() < 12 && Pattern.matches("[a-zA-Z]*", password ) && password.toLowerCase().equals( password ) ) )
			{
				checkPassed = false;
			}
			
			if (!checkPassed)
			{
				// password is not very secure, display warning
				this.activity.showDialog(33, data);
			}
			else
			{
				// start to create the account
				this.activity.startAccountCreation(this.userField.getText().toString().trim(), this.emailField.getText().toString().trim(), this.passwordField.getText().toString(), this.promocodeField.getText().toString(), this.unusedField.getText().toString().trim());
			}
		}
		catch (final ResponseMessage e)
		{
			// The bundle already holds username and password, so the error dialog receives all
			// three values.
			data.putString("extra.error", e.getMessage());
			this.activity.showDialog(31, data);
		}
	}//onClick()
	
}//CreateAccountClickListener
