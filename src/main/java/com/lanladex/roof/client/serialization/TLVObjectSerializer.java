package com.lanladex.roof.client.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

import app.lock.request.SignatureTypeMessage;

/**
 * Reads and writes a class marked with TLVMessage: its tag, with writeLength a length, then each
 * marked field as a four-byte field tag and the value. A null field is left out on writing, and a
 * field whose tag is not next in the buffer keeps its default on reading.
 */
public class TLVObjectSerializer implements ITLVSerializer {

	/**
	 * One marked field of the class, with its tag and the serializer of its value.
	 */
	public static class TLVField {
		public final int fieldTag;
		final Field field;
		ITLVSerializer serializer;

		TLVField(Field field, int fieldTag) {
			this.field = field;
			this.fieldTag = fieldTag;
		}
	}

	private final Class<?> type;
	private final boolean writeLength;
	private final int code;
	private final TLVMessageSerializer.TagSerializer tagSerializer;
	private final List<TLVField> childFields = new ArrayList<TLVField>();

	public TLVObjectSerializer(Class<?> type, boolean writeLength, int code,
			TLVMessageSerializer.TagSerializer tagSerializer) {
		this.type = type;
		this.writeLength = writeLength;
		this.code = code;
		this.tagSerializer = tagSerializer;
		final List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (final Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(com.lanladex.roof.client.serialization.TLVField.class)) {
					fields.add(f);
				}
			}
		}
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return Integer.compare(index(a), index(b));
			}
		});
		for (final Field f : fields) {
			f.setAccessible(true);
			final com.lanladex.roof.client.serialization.TLVField a =
					f.getAnnotation(com.lanladex.roof.client.serialization.TLVField.class);
			childFields.add(new TLVField(f, a.tag().length() > 0 ? TLVMessageSerializer.getTag(a.tag()) : a.code()));
		}
	}

	private static int index(Field f) {
		return f.getAnnotation(com.lanladex.roof.client.serialization.TLVField.class).index();
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	protected List<TLVField> getChildFields() {
		return childFields;
	}

	TLVMessageSerializer.TagSerializer getTagSerializer() {
		return tagSerializer;
	}

	@Override
	public Object read(ChannelBuffer buffer) throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, CertificateException,
			SignatureTypeMessage {
		final int tag = tagSerializer.readTag(buffer);
		if (tag != code) {
			throw new IllegalArgumentException("expected tag " + code + " but read " + tag);
		}
		int end = -1;
		if (writeLength) {
			final int len = TLVPrimitiveTypeSerializer.readLen(buffer);
			end = buffer.readerIndex() + len;
		}
		final Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		final Object result = constructor.newInstance();
		for (final TLVField field : childFields) {
			if (end >= 0 && buffer.readerIndex() >= end) {
				break;
			}
			readField(buffer, result, field);
		}
		// fields this side does not know are skipped
		if (end >= 0 && buffer.readerIndex() < end) {
			buffer.skipBytes(end - buffer.readerIndex());
		}
		return result;
	}

	protected void readField(ChannelBuffer buffer, Object target, TLVField field)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException,
			SignatureException, CertificateException, SignatureTypeMessage {
		if (buffer.readableBytes() < 4) {
			return;
		}
		final int start = buffer.readerIndex();
		if (buffer.readInt() != field.fieldTag) {
			buffer.readerIndex(start);
			return;
		}
		field.field.set(target, field.serializer.read(buffer));
	}

	@Override
	public void write(ChannelBuffer buffer, Object value) throws IllegalAccessException {
		tagSerializer.writeTag(buffer, code);
		final int lenPosition = writeLength ? startWriteObject(buffer) : -1;
		for (final TLVField field : childFields) {
			final Object fieldValue = field.field.get(value);
			if (fieldValue == null) {
				continue;
			}
			buffer.writeInt(field.fieldTag);
			field.serializer.write(buffer, fieldValue);
		}
		if (writeLength) {
			endWriteObject(buffer, lenPosition);
		}
	}

	/**
	 * Leaves room for a three-group length (see TLVPrimitiveTypeSerializer.writeLen) and returns
	 * where it goes.
	 */
	public static int startWriteObject(ChannelBuffer buffer) {
		final int lenPosition = buffer.writerIndex();
		TLVPrimitiveTypeSerializer.writeLen(0, buffer);
		return lenPosition;
	}

	/**
	 * Fills in the length of everything written since startWriteObject.
	 */
	public static void endWriteObject(ChannelBuffer buffer, int lenPosition) {
		final int end = buffer.writerIndex();
		buffer.writerIndex(lenPosition);
		TLVPrimitiveTypeSerializer.writeLen(end - lenPosition - 3, buffer);
		buffer.writerIndex(end);
	}
}
