package com.lanladex.protocol2.formats;

import messages4.BaseRequest;
import messages4.CompanyAdminStatusMessage;
import messages4.CompanyAlreadyRedeemedCodeException;
import messages4.CompanyMessageB;
import messages4.CompanyNameHasBeenTakenException;
import messages4.CompanyPairMessage;
import messages4.CompanyPairResponse;
import messages4.GroupsLimitExceededException;
import messages4.NonExistingCompanyException;
import messages4.SimpleRequest;
import net.torvatec.AvatarPacket;
import net.torvatec.ClosePacket;
import net.torvatec.HeartbeatPacket;
import net.torvatec.LogoutPacket;
import net.torvatec.ResyncPacket;
import net.torvatec.TextMessagePacket;
import protocol.InvalidEmailException;
import protocol.QuotaExceededException;
import codec4.Encodable;
import app.upload2.PacketCodecRegistry;

/**
 * Creates the protocol packets and error messages, by type id, that the servers send and no other
 * factory knows.
 */
public final class MessageFactory extends app.serial.reader.MessageFactory {

	public static void register() {
		app.serial.reader.MessageFactory.register(new MessageFactory());
		// the upload listing the session asks for at start: the app's start registers it on its own,
		// the tools that sign in register this factory instead
		PacketCodecRegistry.register();
	}

	@Override
	public final Encodable findFactory(final short id) {
		switch (id) {
		case 1806:
			return new BaseRequest();
		case 1807:
			return new SimpleRequest();
		case 1809:
			return new CompanyMessageB();
		case 1815:
			return new TextMessagePacket();
		case 1821:
			return new InvalidEmailException();
		case 1824:
			return new AvatarPacket();
		case 1827:
			return new HeartbeatPacket();
		case 1828:
			return new ResyncPacket();
		case 1829:
			return new LogoutPacket();
		case 1836:
			return new ClosePacket();
		case 1837:
			return new GroupsLimitExceededException();
		case 1838:
			return new CompanyPairResponse();
		case 1839:
			return new CompanyPairMessage();
		case 1840:
			return new CompanyNameHasBeenTakenException();
		case 1841:
			return new NonExistingCompanyException();
		case 1843:
			return new CompanyAlreadyRedeemedCodeException();
		case 1846:
			return new CompanyAdminStatusMessage();
		case 5806:
			return new QuotaExceededException();
		default:
			return null;
		}
	}
}
