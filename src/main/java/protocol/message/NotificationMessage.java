package protocol.message;

import app.common.RoutedMessage;
import java.nio.ByteBuffer;

/**
 * getKind is final here, so every subclass reports the notification server type.
 */
public abstract class NotificationMessage extends RoutedMessage
{

	@Override
	public final byte getKind()
	{
		return ProtocolConstants.notificationType;
	}

	/**
	 * @param buf buffer to write object to
	 */
	@Override
	public void toBytes(ByteBuffer buf)
	{
		// Subclasses call this first, so this header precedes their own fields.
		super.toBytes(buf);
	}

}
