/*
 * Remote error for an invalid file name; both message methods wrap the raw message in one
 * translated text, one giving the default locale and one not.
 */
package protocol;

import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

/**
 * Base of the name-validation errors; the subclasses override getTypeId and both message methods.
 */
public class InvalidFileNameException extends RemoteException {
	
	public InvalidFileNameException(String s) {
		super(s);
	}

	public InvalidFileNameException(ByteBuffer buf) {
		super(buf);
	}

	public InvalidFileNameException() {
	}

	public short getTypeId() {
		return 2402;
	}

	/**
	 * super.getMessage supplies the untranslated text; calling getMessage here would recurse.
	 */
	public String getMessage() {
		return CommonMessages.translate("InvalidFileNameException.Message", Locales.DEFAULT_LOCALE,
				new Object[] { super.getMessage() });
	}

	public String getLocalizedMessage() {
		return CommonMessages.translate("InvalidFileNameException.Message", super.getMessage());
	}

}
