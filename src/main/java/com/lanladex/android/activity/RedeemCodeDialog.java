/*
 * Text input dialog that redeems a storage code. The code is normalized, then sent through the
 * session's remote call service along with the account's node type name. The outcome is shown in
 * an alert, and on success the storage usage display is refreshed.
 */
package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lanladex.android.R;
import app.error.FlaggedException;
import com.lanladex.android.dialog.TextInputDialog;
import net.zalvilix.RemoteCallService;
import net.zalvilix.ResultHolder;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.Locale;

final class RedeemCodeDialog extends TextInputDialog
{
	final RedeemClickListener listener;
	
	RedeemCodeDialog( final RedeemClickListener listener, final Context context )
	{
		super( context, R.string.settings_storage_redeem, R.string.settings_storage_redeem_message );
		
		this.listener = listener;
	}

	@Override
	public final boolean onInputConfirmed( final String s )
	{
		// Uppercased with Locale.US so case mapping does not follow the device language; " ab12 "
		// becomes "AB12".
		final String code = s.trim().toUpperCase( Locale.US );
		final RemoteCallService service = this.listener.preferences.getLanladexService().getSession().config.getSessionState().getRemoteCallService();
		final ResultHolder result = new ResultHolder();
		
		// The call and the wait for its answer run off the UI thread; the outcome is shown back on it.
		new AsyncTask<Void, Void, Exception>()
		{
			@Override
			protected Exception doInBackground( final Void... params )
			{
				// A null return means the call succeeded; any caught error is handed on as the
				// result.
				Exception savedFailure = null;
				
				try
				{
					service.sendPair( result, code, RedeemCodeDialog.this.listener.preferences.getLanladexService().getSyncManager().getNodeType().getName() );
					// Blocks this background thread until the remote call answers.
					result.awaitResult();
				}
				catch ( FlaggedException | ChainedIOException | InterruptedException | RemoteException e )
				{
					savedFailure = e;
				}
				
				return savedFailure;
			}
			
			@Override
			protected void onPostExecute( final Exception savedFailure )
			{
				// The settings may have been closed while the call was waiting.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && RedeemCodeDialog.this.listener.preferences.isDestroyed() )
				{
					return;
				}
				
				// Built on the settings activity itself, which the check above confirms is still
				// alive on newer devices.
				final AlertDialog.Builder builder = new AlertDialog.Builder( RedeemCodeDialog.this.listener.preferences );
				
				StringBuilder sb = new StringBuilder();
				
				if ( savedFailure == null )
				{
					sb.append ( "code '" ).append( code ).append( "' successfully redeemed" );
					
					builder.setTitle( R.string.settings_storage_redeem_success );
					builder.setMessage( R.string.settings_storage_redeem_success_message );

					// Runs only after the code was accepted.
					RedeemCodeDialog.this.listener.preferences.updateStorageUsage();
				}
				else
				{
					sb.append( "redeem code '" ).append( code ).append( "' failed: " ).append(  savedFailure.getMessage() );
					
					builder.setTitle( R.string.settings_storage_redeem_fail );
					// A failure shows the exception's own message text.
					builder.setMessage ( savedFailure.getMessage() );
				}
				
				builder.show();
			}
		}.execute();
		
		// Returns at once, before the remote answer arrives.
		return true;
	}
}
