/*
 * Removes managed dialog 9 from the delegate's activity, so a later showDialog builds it fresh
 * instead of reusing the old one.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveDialogListener
implements
	DialogInterface.OnClickListener
{
	final ActivityDelegate delegate;
	
	RemoveDialogListener( final ActivityDelegate delegate )
	{
		this.delegate = delegate;
	}

	@Override
	public final void onClick(final DialogInterface pDialog, final int pWhich)
	{
		delegate.host.getActivity().removeDialog(9);
	}
}
