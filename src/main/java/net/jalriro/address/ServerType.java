/*
 * Lists server types, each with a fixed numeric id written to buffers as a four-byte int and found
 * on read by a linear search. Ids, not ordinals, must therefore stay stable. Each type also maps
 * to a loopback test address.
 */
package net.jalriro.address;

import java.nio.ByteBuffer;

public enum ServerType {
	SCORING(0),
	@Deprecated QUOTA(1),
	IDENTITY(2),
	LOGGING(3),
	CONTENT(4),
	MACHINE(5),
	FRAGMENT(6),
	SEARCH(7),
	@Deprecated RECOMMENDER(8),
	META(9),
	PING_A(10),
	PING_B(11),
	PING_HP(12),
	PING_SUPER(13),
	MONITORING(14),
	NOTIFICATION(15),
	MANAGEMENT(16),
	LOADER(17),
	LIST(18),
	@Deprecated THUMBNAIL(19),
	TEMPLATE(20),
	BACKUP(21),
	DUMMY(22),
	SHORT_TEMPLATE(23),
	WEB_SERVER(24),
	HEARTBEAT(25),
	IMPORTER(26),
	MAINTENANCE(27),
	PROXY(28),
	USAGE(29),
	DATAPROXY(30),
	ACTIVITY(31),
	@Deprecated PURCHASE(32),
	CBCHECK(33),
	LISTCHECK(34),
	@Deprecated GIFTCARD(35),
	SITEMAP(36),
	@Deprecated WEB_MONITORING(37),
	@Deprecated REFERRAL(38),
	LUCENESEARCH(39),
	UPLOADAUTHORITY(40),
	THRIFT(41),
	FILEREPAIR(42),
	LISTVERIFIER(43),
	MASTER(44),
	REPLICA(45),
	LATEST(46),
	BLOCK(47),
	PIECE(48),
	BLOB(49),
	BLOCKMANAGEMENT(50),
	BLOCKPROXY(51),
	PIECEAVAILABILITY(52),
	PIECEMAINTENANCE(53),
	FEDERATION(54),
	FEDERATIONMANAGEMENT(55),
	WEB_HTTP_HTTPS(56),
	REMOTEACCESS(57),
	ALIVE(58),
	DEVICE(59),
	MYSQL(60),
	CONTENT2(61),
	TEST(62),
	ONECHUNKDATA(63),
	CERTIFICATE(64),
	MAIL(65),
	WEB_ADMIN(66),
	
	UNUSED7(67),
	UNUSED8(68),
	UNUSED9(69),
	UNUSED10(70),
	;
	
	

	public static NextReceiver registry = new NextReceiver();
	
	public final static ServerType[] defaultTypes = new ServerType[] {
		  MACHINE, USAGE, IDENTITY, PROXY, BLOCKPROXY, META, CONTENT, BLOB, PIECE, BLOCKMANAGEMENT
	};

	private final int id;
	
	ServerType(int id) {
		this.id = id;
	}
	
	public final String toAddress() {
		return "127." + "0." + 0 + "." + (MANAGEMENT == this ? 1 : id + 2);
	}

	public final void write(ByteBuffer b) {
		b.putInt(id);
	}
	
	public static ServerType read(ByteBuffer b) {
		// An id that matches no constant throws IllegalArgumentException.
		int i = b.getInt();
		for (ServerType se : ServerType.values()) {
			if (i == se.id) {
				return se;
			}
		}
		// fail here
		throw new IllegalArgumentException("No EServerType is mapped to given id: "+i);
	}
}
