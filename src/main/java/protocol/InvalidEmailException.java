/*
 * Remote error for a rejected email address, whose raw message is inserted into a translated text.
 */
package protocol;

import app.resources.CommonMessages;
import app.resources.Locales;
import rpc.errors.RemoteException;

public final class InvalidEmailException extends RemoteException {
	public InvalidEmailException() {
	}

	public InvalidEmailException(String message) {
		super(message);
	}

	public final short getTypeId() {
		return 1821;
	}

	/**
	 * super.getMessage reaches the raw text past this class's override; getMessage below pins the
	 * default locale, while this form passes none.
	 */
	public final String getLocalizedMessage() {
		return CommonMessages.translate("Error.ShareDialog.NoValidEmail", super.getMessage());
	}
	
	public final String getMessage() {
	    return CommonMessages.translate("Error.ShareDialog.NoValidEmail", Locales.DEFAULT_LOCALE, new Object[]{ super.getMessage() });
	}

}
