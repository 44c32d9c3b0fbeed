package com.lanladex.roof.client.rpc;

import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileType;
import com.lanladex.roof.fileio.HandleStatus;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.WriteStatus;
import com.lanladex.roof.infos.GeneralInfo;
import com.lanladex.roof.infos.OS;
import com.lanladex.roof.infos.ProductType;
import com.lanladex.roof.infos.ProtocolFileIO;
import com.lanladex.roof.infos.VolumesFileIO;
import com.lanladex.roof.nas_config.Access;
import com.lanladex.roof.nas_config.ActionsErrors;
import com.lanladex.roof.nas_config.BWLanladexID;
import com.lanladex.roof.nas_config.Group;
import com.lanladex.roof.nas_config.GroupAccess;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.Ordering;
import com.lanladex.roof.nas_config.Share;
import com.lanladex.roof.nas_config.ShareAccess;
import com.lanladex.roof.nas_config.ShareAccessThrough;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.nas_config.Through;
import com.lanladex.roof.nas_config.User;
import com.lanladex.roof.nas_config.UserAccess;
import com.lanladex.roof.nas_config.UserAccessThrough;
import com.lanladex.roof.nas_network.ConnectionStatus;
import com.lanladex.roof.nas_network.NetworkInterface;
import com.lanladex.roof.nas_network.ProxyConfig;
import com.lanladex.roof.rpc.IRoofEnum;

import java.io.IOException;

import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

/**
 * MessagePack that knows the device's values: enums go as their codes, the other classes as the
 * array of their public fields in order.
 */
public class RoofMessagePack extends MessagePack {

	static {
		// Android has no runtime code generation, so msgpack builds its templates by reflection
		// there; the same builder is used on every host.
		System.setProperty("msgpack.dynamic-codegen.enabled", "false");
	}

	public RoofMessagePack() {
		registerEnum(Access.class);
		registerEnum(ActionsErrors.class);
		registerEnum(Through.class);
		registerEnum(ConnectionStatus.class);
		registerEnum(FileType.class);
		registerEnum(HandleStatus.class);
		registerEnum(ModeOpen.class);
		registerEnum(OS.class);
		registerEnum(ProductType.class);
		registerEnum(ProtocolFileIO.class);
		for (final Class<?> c : new Class<?>[] { BWLanladexID.class, Ordering.class, ListInfo.class,
				Share.class, ShareAccess.class, ShareAccessThrough.class, SimpleUser.class, User.class,
				UserAccess.class, UserAccessThrough.class, Group.class, GroupAccess.class,
				FileAttributes.class, WriteStatus.class, GeneralInfo.class, VolumesFileIO.class,
				NetworkInterface.class, ProxyConfig.class }) {
			register(c);
		}
	}

	private <E extends Enum<E>> void registerEnum(Class<E> type) {
		register(type, new RoofEnumTemplate<E>(type));
	}

	/**
	 * An IRoofEnum as its code.
	 */
	static final class RoofEnumTemplate<E extends Enum<E>> extends AbstractTemplate<E> {
		private final Class<E> type;

		RoofEnumTemplate(Class<E> type) {
			this.type = type;
		}

		@Override
		public void write(Packer pk, E v, boolean required) throws IOException {
			if (v == null) {
				if (required) {
					throw new MessageTypeException("attempted to write null");
				}
				pk.writeNil();
				return;
			}
			pk.write(((IRoofEnum) v).getCode());
		}

		@Override
		public E read(Unpacker u, E to, boolean required) throws IOException {
			if (!required && u.trySkipNil()) {
				return null;
			}
			final int code = u.readInt();
			for (final E e : type.getEnumConstants()) {
				if (((IRoofEnum) e).getCode() == code) {
					return e;
				}
			}
			throw new MessageTypeException("no " + type.getSimpleName() + " has code " + code);
		}
	}
}
