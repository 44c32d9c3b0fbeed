/*
 * Gives MessageFactory a new, empty Encodable for each of nine serial IDs. register adds one
 * instance of this factory through the static MessageFactory.register.
 */
package com.lanladex.device;

import app.certificate.DeviceRecord;
import app.certificate.RecordTypeE;
import app.certificate.RecordTypeF;
import app.certificate.RecordTypeG;
import app.invitation.RichMessage;
import app.invitation.ControlMessageA;
import app.invitation.ControlMessageB;
import app.invitation.ControlMessageC;
import app.invitation.InviteCode;
import app.serial.reader.MessageFactory;
import codec4.Encodable;

public final class CapabilityFactory extends MessageFactory {

	public static void register() {
		MessageFactory.register(new CapabilityFactory());
	}

	@Override
	public final Encodable findFactory(final short serialID) {
		Encodable encodable = null;
			switch (serialID) {
			    case 7701 : encodable = new ControlMessageA(); break;
			    case 7702 : encodable = new ControlMessageB(); break;
			    case 7703 : encodable = new ControlMessageC(); break;
			    case 7704 : encodable = new InviteCode(); break;
			    case 7705 : encodable = new DeviceRecord(); break;
				case 7706 : encodable = new RichMessage(); break;
				case 7707 : encodable = new RecordTypeE(); break;
				case 7708 : encodable = new RecordTypeF(); break;
				case 7709 : encodable = new RecordTypeG(); break;
			}
		return encodable;
	}
}
