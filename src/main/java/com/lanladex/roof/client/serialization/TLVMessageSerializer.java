package com.lanladex.roof.client.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

import app.lock.request.SignatureTypeMessage;

/**
 * Reads and writes the messages of one protocol: each registered class is known by its tag, and
 * the values of its fields by their type.
 */
public class TLVMessageSerializer {

	/**
	 * Reads and writes the tag that starts an object.
	 */
	public interface TagSerializer {
		int readTag(ChannelBuffer buf);

		void writeTag(ChannelBuffer buf, int tag);
	}

	private final TagSerializer tagSerializer;
	private final Map<Class<?>, ITLVSerializer> customSerializers = new HashMap<Class<?>, ITLVSerializer>();
	private final Map<Integer, TLVObjectSerializer> byTag = new HashMap<Integer, TLVObjectSerializer>();
	private final Map<Class<?>, TLVObjectSerializer> byClass = new HashMap<Class<?>, TLVObjectSerializer>();
	private final Map<Class<?>, TLVObjectSerializer> objectSerializers = new HashMap<Class<?>, TLVObjectSerializer>();

	public TLVMessageSerializer(TagSerializer tagSerializer) {
		this.tagSerializer = tagSerializer;
	}

	/**
	 * The four characters of a tag as a big-endian int.
	 */
	public static int getTag(String tag) {
		final byte[] b = tag.getBytes(StandardCharsets.US_ASCII);
		if (b.length != 4) {
			throw new IllegalArgumentException("tag must have four characters: " + tag);
		}
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public void addCustomSerializer(ITLVSerializer serializer) {
		customSerializers.put(serializer.getType(), serializer);
	}

	/**
	 * Gives every field of the object serializer the serializer of its type.
	 */
	public void addFields(TLVObjectSerializer objectSerializer) {
		for (final TLVObjectSerializer.TLVField field : objectSerializer.getChildFields()) {
			field.serializer = serializerFor(field.field.getGenericType());
		}
	}

	public void addMessageClass(Class<?> messageClass) {
		TLVObjectSerializer serializer;
		final ITLVSerializer custom = customSerializers.get(messageClass);
		if (custom instanceof TLVObjectSerializer) {
			serializer = (TLVObjectSerializer) custom;
		} else {
			serializer = objectSerializer(messageClass);
		}
		byTag.put(serializer.getCode(), serializer);
		byClass.put(messageClass, serializer);
	}

	public Object readMessage(ChannelBuffer buf) throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, CertificateException,
			SignatureTypeMessage {
		final int start = buf.readerIndex();
		final int tag = tagSerializer.readTag(buf);
		buf.readerIndex(start);
		final TLVObjectSerializer serializer = byTag.get(tag);
		if (serializer == null) {
			throw new IllegalArgumentException("unknown message tag " + tag);
		}
		return serializer.read(buf);
	}

	public void writeMessage(Object message, ChannelBuffer buf) throws IllegalAccessException {
		final TLVObjectSerializer serializer = byClass.get(message.getClass());
		if (serializer == null) {
			throw new IllegalArgumentException("unknown message " + message.getClass());
		}
		serializer.write(buf, message);
	}

	private TLVObjectSerializer objectSerializer(Class<?> type) {
		final TLVObjectSerializer known = objectSerializers.get(type);
		if (known != null) {
			return known;
		}
		final TLVMessage m = type.getAnnotation(TLVMessage.class);
		if (m == null) {
			throw new IllegalArgumentException(type + " is not a TLVMessage");
		}
		final int code = m.value().length() > 0 ? getTag(m.value()) : m.intTag() != -1 ? m.intTag() : m.byteTag();
		final TLVObjectSerializer serializer = new TLVObjectSerializer(type, m.writeLength(), code, tagSerializer);
		objectSerializers.put(type, serializer);
		addFields(serializer);
		return serializer;
	}

	private ITLVSerializer serializerFor(Type type) {
		if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
			return new ListSerializer(serializerFor(((ParameterizedType) type).getActualTypeArguments()[0]), null);
		}
		final Class<?> cls = (Class<?>) type;
		if (cls.isArray() && cls != byte[].class) {
			return new ListSerializer(serializerFor(cls.getComponentType()), cls.getComponentType());
		}
		final ITLVSerializer custom = customSerializers.get(cls);
		if (custom != null) {
			return custom;
		}
		if (cls == byte[].class) {
			return new BytesSerializer();
		}
		if (TLVPrimitiveTypeSerializer.isSupportedType(cls)) {
			return new TLVPrimitiveTypeSerializer(cls);
		}
		return objectSerializer(cls);
	}

	/**
	 * A length, then the bytes.
	 */
	static final class BytesSerializer implements ITLVSerializer {
		@Override
		public Class<?> getType() {
			return byte[].class;
		}

		@Override
		public Object read(ChannelBuffer bb) {
			final byte[] data = new byte[TLVPrimitiveTypeSerializer.readLen(bb)];
			bb.readBytes(data);
			return data;
		}

		@Override
		public void write(ChannelBuffer bb, Object value) {
			final byte[] data = (byte[]) value;
			TLVPrimitiveTypeSerializer.writeLen(data.length, bb);
			bb.writeBytes(data);
		}
	}

	/**
	 * The length of all elements, then each element as its own serializer writes it. Serves lists,
	 * and arrays when the element class is given.
	 */
	static final class ListSerializer implements ITLVSerializer {
		private final ITLVSerializer element;
		private final Class<?> arrayOf;

		ListSerializer(ITLVSerializer element, Class<?> arrayOf) {
			this.element = element;
			this.arrayOf = arrayOf;
		}

		@Override
		public Class<?> getType() {
			return arrayOf == null ? List.class : Array.newInstance(arrayOf, 0).getClass();
		}

		@Override
		public Object read(ChannelBuffer bb) throws IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException, InvalidKeyException,
				NoSuchAlgorithmException, SignatureException, CertificateException,
				SignatureTypeMessage {
			final int end = TLVPrimitiveTypeSerializer.readLen(bb) + bb.readerIndex();
			final List<Object> list = new ArrayList<Object>();
			while (bb.readerIndex() < end) {
				list.add(element.read(bb));
			}
			if (arrayOf == null) {
				return list;
			}
			final Object array = Array.newInstance(arrayOf, list.size());
			for (int i = 0; i < list.size(); i++) {
				Array.set(array, i, list.get(i));
			}
			return array;
		}

		@Override
		public void write(ChannelBuffer bb, Object value) throws IllegalAccessException {
			final int lenPosition = TLVObjectSerializer.startWriteObject(bb);
			for (final Object o : arrayOf == null ? (List<?>) value : elements(value)) {
				element.write(bb, o);
			}
			TLVObjectSerializer.endWriteObject(bb, lenPosition);
		}

		private static List<Object> elements(Object array) {
			final int length = Array.getLength(array);
			final List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(array, i));
			}
			return list;
		}
	}
}
