/*
 * Background job that registers a new account. It builds a profile from the login name, email, a
 * resolved partition key and the configured account type. It then gets a key pair, cleans up the
 * promo code and redeems everything through UserSession. It returns true on success. On any caught
 * failure it writes a message into the shared error bundle and returns false, so the bundle is
 * meaningful only after a false result.
 */
package com.lanladex.android.activity;

import android.os.Bundle;
import android.util.Log;

import com.lanladex.android.ParcelableProblem;
import com.lanladex.android.R;
import app.AppContexts;
import app.access.ElementKey;
import app.access.LoginName;
import app.async.AsyncTask2;
import app.contact.EmailContact;
import app.crypto.KeyPair;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.fault.FacadeBaseException;
import app.profile.UserProfile2;
import net.torvatec.TextMessagePacket;
import protocol.InvalidEmailException;
import protocol.InvalidFileNameException;
import protocol.NameTooShortException;
import session3.UserSession;

final class CreateAccountTask
implements
	AsyncTask2
{
	final CreateAccountActivity activity;
	final String username, email, password, passwordHint, promocode;
	/**
	 * Filled by this task and read by its creator after execute returns.
	 */
	final Bundle errorBundle;
	
	CreateAccountTask(final CreateAccountActivity activity, final String username, final String email, final String password, final String passwordHint, final String promocode, final Bundle errorBundle )
	{
		this.activity = activity;
		
		this.username = username;
		this.email = email;
		this.password = password;
		this.passwordHint = passwordHint;
		this.promocode = promocode;
		
		this.errorBundle = errorBundle;
	}//CreateAccountTask()
	
	@Override
	public final Object execute(final Object[] params)
	{
		// The Boolean result is returned as a plain Object to fit the AsyncTask2 contract.
		return createAccount();
	}//execute()
	
	private Boolean createAccount()
	{
		try
		{
			LoginName loginName = new LoginName(this.username);
			
			ElementKey partition = DomainApplication.getPool().resolveKey((byte) 11);
			byte script = AppContexts.getInstance().getSettings().getAccountType();
			
			EmailContact contact = new EmailContact(this.email, true);
			
			UserProfile2 profile = new UserProfile2(loginName, contact, partition, script);
			
			// Taken from the activity's account facade before anything is sent.
			KeyPair keyPair = this.activity.accountFacade.awaitKeyPair();
			
			String password = this.password;
			String hint = this.passwordHint;
			String promoCode = this.promocode.trim();
			
			// A referral link is cut down to its last path segment, so "site/referral/ABC123"
			// becomes "ABC123". A code lacking either "/" or "referral" is used as typed, apart
			// from trimming.
			if ( promoCode.contains("/" ) && promoCode.contains("referral" ) )
			{
				String[] components = promoCode.split("/");
				if ( components.length > 0 )
				{
					promoCode = components[components.length-1];
				}
			}
			
			UserSession.redeem(keyPair, profile, password, hint, promoCode);
			
			return true;
		}
		catch ( final FeedbackException e )
		{
			// One case gets the fixed username-taken text and only a warning log: a
			// FeedbackException wrapping a FacadeBaseException that in turn wraps a
			// TextMessagePacket. Any other cause keeps its own message and is logged as an error.
			if ( e.getCause() instanceof FacadeBaseException && ((FacadeBaseException)e.getCause()).getCause() instanceof TextMessagePacket )
			{
				Log.w("cloudapp.CreateAccountActivity", "Account creation failed.", e);
				errorBundle.putString("extra.error",
						this.activity.getString(R.string.create_account_failed_username_taken));
			}
			else
			{
				Log.e("cloudapp.CreateAccountActivity", "Account creation failed.", e);
				errorBundle.putString("extra.error", e.getMessage());
			}
			// Added on top of the message in either branch above, so the caller can tell a network
			// failure apart.
			if (ParcelableProblem.causedByNetworkError(e))
			{
				this.errorBundle.putBoolean("extra.connectionProblem", true);
			}
		}
		catch (final NameTooShortException e)
		{
			errorBundle.putString("extra.error", e.getMessage());
		}
		catch (final InvalidFileNameException e)
		{
			errorBundle.putString("extra.error", e.getMessage());
		}
		catch (final InvalidEmailException e)
		{
			errorBundle.putString("extra.error", e.getMessage());
		}
		catch (final InterruptedException e)
		{
			errorBundle.putString("extra.error", e.getMessage());
			//save interrupted state
			Thread.currentThread().interrupt();
		}
		
		return false;
	}//createAccount()
	
}//CreateAccountTask
