/*
 * Turns a buffer into a device message by peeking the type byte and calling the matching class's
 * buffer constructor; codes 0 through 41 map to device classes, and every other value goes to
 * MessageParser.parseMessage. BaseDeviceMessage.createResponse uses it to parse replies, and
 * typeId is the kind byte every BaseDeviceMessage reports. Each class's getType must return the
 * code it is listed under here, so that a written message reads back as the same class.
 */
package app.device;

import app.common.Message2;
import app.common.MessageParser;
import net.jalriro.address.ServerType;

import java.nio.ByteBuffer;

public final class MessageFactory {
	public static Message2 readMessage(ByteBuffer buffer) {
		Message2 instance;
		// Each case number equals the getType of the class it builds; for example, 19 builds
		// ByteArrayMessage2 and 33 builds IpAddressPairMessage. A new type needs a new case here.
		switch (Message2.peekType(buffer)) {
		// Listed first, but taken only when no case matches, for example type 42 or a negative
		// byte.
		default:
			instance = MessageParser.parseMessage(buffer);
			break;
		case 0:
			instance = new ShortFlagMessage(buffer);
			break;
		case 1:
			instance = new BooleanMessage(buffer);
			break;
		case 2:
			instance = new DeviceListMessage(buffer);
			break;
		case 3:
			instance = new DeviceListPayload(buffer);
			break;
		case 4:
			instance = new CertificateIdMessage(buffer);
			break;
		case 5:
			instance = new ByteArrayMessage3(buffer);
			break;
		case 6:
			instance = new CertificateStatusMessage(buffer);
			break;
		case 7:
			instance = new CertificateStatusValueMessage(buffer);
			break;
		case 8:
			instance = new DeviceIdMessage(buffer);
			break;
		case 9:
			instance = new DeviceIdBytesMessage(buffer);
			break;
		case 10:
			instance = new DeviceIpAddressMessage(buffer);
			break;
		case 11:
			instance = new DeviceIpAddressFlagMessage(buffer);
			break;
		case 12:
			instance = new DeviceIpAddressTimedMessage(buffer);
			break;
		case 13:
			instance = new IpAddressTimestampMessage(buffer);
			break;
		case 14:
			instance = new DeviceIdsMessage(buffer);
			break;
		case 15:
			instance = new DeviceIdGridMessage(buffer);
			break;
		case 16:
			instance = new AsymmetricDeviceMessage(buffer);
			break;
		case 17:
			instance = new ByteArrayMessage(buffer);
			break;
		case 18:
			instance = new DeviceKeyRecord(buffer);
			break;
		case 19:
			instance = new ByteArrayMessage2(buffer);
			break;
		case 20:
			instance = new CertificateBlockMessage(buffer);
			break;
		case 21:
			instance = new CertificateBlockPartMessage(buffer);
			break;
		case 22:
			instance = new DeviceInvitationStringMessage(buffer);
			break;
		case 23:
			instance = new DeviceInvitationPayloadMessage(buffer);
			break;
		case 24:
			instance = new StringMessage(buffer);
			break;
		case 25:
			instance = new EmptyMessage(buffer);
			break;
		case 26:
			instance = new DeviceInvitation(buffer);
			break;
		case 27:
			instance = new EmptyInvitation(buffer);
			break;
		case 28:
			instance = new CertificateMessage(buffer);
			break;
		case 29:
			instance = new CertificateDataMessage(buffer);
			break;
		case 30:
			instance = new ByteArrayHolderMessage(buffer);
			break;
		case 31:
			instance = new ByteArrayPayloadMessage(buffer);
			break;
		case 32:
			instance = new DeviceAddressMessage(buffer);
			break;
		case 33:
			instance = new IpAddressPairMessage(buffer);
			break;
		case 34:
			instance = new ElementKeyMessage(buffer);
			break;
		case 35:
			instance = new ElementKeyBytesMessage(buffer);
			break;
		case 36:
			instance = new SignatureBlockMessage(buffer);
			break;
		case 37:
			instance = new SignatureBytesMessage(buffer);
			break;
		case 38:
			instance = new InvitationKeyMessage(buffer);
			break;
		case 39:
			instance = new EmptyInvitationKey(buffer);
			break;
		case 40:
			instance = new DeviceInvitationSignedMessage(buffer);
			break;
		case 41:
			instance = new DeviceInvitationMessage(buffer);
			break;
		}
		// For codes 0 to 41 the result is a newly constructed object.
		return instance;
	}

	/**
	 * Ordinal of the DEVICE constant, so reordering the ServerType constants changes this byte for
	 * every device message.
	 */
	public static final byte typeId = (byte) ServerType.DEVICE.ordinal();
}
