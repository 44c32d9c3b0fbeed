package standin.storage;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.PublicKey;
import app.device.DeviceIdGridMessage;
import app.device.DeviceIpAddressFlagMessage;
import app.device.IpAddressTimestampMessage;
import app.device.MessageFactory;
import app.device.SignatureBytesMessage;
import app.lock.request.Signature2;
import app.net.PeerAddress;
import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage stand-in's device kinds (see {@link StorageStandIn}): the user's device certificate
 * (SignatureBlockMessage 36 -> SignatureBytesMessage 37: X.509 over the key the client sends,
 * signed with the stand-in's own key, its subject the account's name) and the lookups of a
 * device's state (14 -> 15) and of the address (10 -> 11) and relay (12 -> 13) where it can be
 * reached from outside, as devices announced them with {@link #online}.
 */
public final class DeviceKinds {

	/** Devices that told the service where they can be reached (the real device does so itself). */
	private static final Map<DeviceId, InetSocketAddress> ONLINE = new ConcurrentHashMap<>();

	/** A device announces the address of its remote-access port; null takes it off line. */
	public static void online(DeviceId device, InetSocketAddress address) {
		if (address == null) {
			ONLINE.remove(device);
		} else {
			ONLINE.put(device, address);
		}
	}

	/** The key that signs users' certificates, for the devices to check them against. */
	public static java.security.PublicKey issuer() throws Exception {
		RSAKeyParameters k = (RSAKeyParameters) StorageStandIn.keys().getPublic();
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getExponent()));
	}

	static void register(StorageStandIn s) {
		byte device = MessageFactory.typeId;
		s.register(device, (byte) 36, call -> {
			Signature2 signer = call.in.get() == 0 ? null : Signature2.read(call.in);
			PublicKey key = PublicKey.decode(skip(call.in));
			call.reply(new SignatureBytesMessage(certificate(name(s.store, signer.getSigner()),
					CryptoUtils.encodePublicKey(key.getKey()))));
		});
		s.register(device, (byte) 14, call -> {
			DeviceId[] ids = new DeviceId[call.in.get() == 0 ? 0 : Serializer.readLength(call.in)];
			DeviceState[] states = new DeviceState[ids.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = DeviceId.readFromBuffer(call.in);
				states[i] = ONLINE.containsKey(ids[i]) ? DeviceState.ONLINE : DeviceState.OFFLINE;
			}
			call.reply(new DeviceIdGridMessage(new DeviceId[][] { ids }, states));
		});
		s.register(device, (byte) 10, call -> {
			PeerAddress at = address(ONLINE.get(DeviceId.readFromBuffer(skip(call.in))));
			call.reply(new DeviceIpAddressFlagMessage(at, at != null));
		});
		// No relay is run here: a device is reached directly or not at all.
		s.register(device, (byte) 12, call -> call.reply(new IpAddressTimestampMessage(null, System.currentTimeMillis())));
	}

	private static ByteBuffer skip(ByteBuffer in) {
		in.get();
		return in;
	}

	private static PeerAddress address(InetSocketAddress a) {
		if (a == null) {
			return null;
		}
		ByteBuffer b = ByteBuffer.allocate(7);
		b.put((byte) 1);
		for (byte x : a.getAddress().getAddress()) {
			b.put((byte) (x ^ 0xB3));
		}
		b.putShort((short) a.getPort()).flip();
		return PeerAddress.read(b);
	}

	private static String name(Store store, ElementKey user) {
		for (Map.Entry<String, ElementKey[]> e : store.names.entrySet()) {
			if (user.equals(e.getValue()[1]) || user.equals(e.getValue()[0])) {
				return e.getKey();
			}
		}
		return user.toString();
	}

	/** A certificate for a device's own key (the service issues those too). */
	public static byte[] issue(String name, java.security.PublicKey key) throws Exception {
		return certificate(name, key.getEncoded());
	}

	/** X.509 over the key (X.509 SubjectPublicKeyInfo), a year valid, SHA1withRSA by the stand-in's key. */
	static byte[] certificate(String user, byte[] key) throws Exception {
		AlgorithmIdentifier sha1WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption,
				org.bouncycastle.asn1.DERNull.INSTANCE);
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
		tbs.setIssuer(new X500Name("CN=storage stand-in"));
		tbs.setSubject(new X500Name("CN=" + user));
		tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60_000)));
		tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
		tbs.setSignature(sha1WithRsa);
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key));
		TBSCertificate body = tbs.generateTBSCertificate();
		RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) StorageStandIn.keys().getPrivate();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(),
				k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv())));
		signer.update(body.getEncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(body);
		v.add(sha1WithRsa);
		v.add(new DERBitString(signer.sign()));
		return new DERSequence(v).getEncoded();
	}
}
