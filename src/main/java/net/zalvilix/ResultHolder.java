/*
 * A future for a Charge reply: elementUpdated stores it through setValue, and awaitWithTimeout
 * waits for it and casts the stored value back to Charge.
 */
package net.zalvilix;

import billing.Charge;
import messages4.BaseRequest;
import messages4.CompanyMessageA;
import messages4.CompanyMessageB;
import messages4.CompanyMessageC;
import messages4.SimpleRequest;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class ResultHolder
extends ResultFuture
implements ResultListener {
	@Override
	public final Object awaitWithTimeout(final int ms)
		throws TimeoutException, BaseRequest, CompanyMessageA,
		CompanyMessageB, SimpleRequest, CompanyMessageC {
		return fetchResult(ms);
	}
	
	private Charge fetchResult(final int ms)
		throws TimeoutException, BaseRequest, CompanyMessageA,
		CompanyMessageB, SimpleRequest, CompanyMessageC {
		try {
			return (Charge) super.awaitWithTimeout(ms);
		} catch (CompanyMessageA e) {
			throw e;
		} catch (CompanyMessageB e) {
			throw e;
		} catch (SimpleRequest e) {
			throw e;
		} catch (CompanyMessageC e) {
			throw e;
		} catch (BaseRequest e) {
			throw e;
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void elementUpdated(final Charge result) {
		super.setValue(result);
	}
}
