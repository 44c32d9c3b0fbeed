/*
 * Encodes and decodes one value of a fixed Java type as a length prefix followed by the value
 * bytes in a Netty ChannelBuffer. write puts a one-byte length through writeShortLen for booleans,
 * fixed-width numbers and enums, and a three-byte length through writeLen for strings. read
 * decodes either form with readLen, because a one-byte length below 128 has its high bit clear and
 * ends that loop at once. The type given to the constructor picks the branch in both methods, so a
 * writer and its reader must be built for the same type.
 */
package com.lanladex.roof.client.serialization;

import support.TextCharsets;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import app.lock.request.SignatureTypeMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * 
 *         Serializer/Deserializer for primitive types - String, Enum, etc
 * 
 */
public class TLVPrimitiveTypeSerializer implements ITLVSerializer
{

	private Class<?> type;

	/**
	 * Keeps the low seven bits of a length byte; the eighth bit marks that another group follows.
	 */
	public static final byte MASK_SEVEN = 0x7f;

	public TLVPrimitiveTypeSerializer(Class<?> type)
	{
		this.type = type;
	}

	@Override
	public Class<?> getType()
	{
		return type;
	}

	@Override
	public Object read(ChannelBuffer bb) throws IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException,
			CertificateException, SignatureTypeMessage
	{
		Object obj = null;
		int totalLen = readLen(bb);
		if (type == Boolean.class || type == boolean.class)
		{
			// The assert lines check the length only when assertions are enabled; otherwise the
			// fixed width is read whatever totalLen says.
			assert (totalLen == 1);
			byte flag = bb.readByte();
			// Only the byte 1 reads as true; 0 and any other value read as false.
			obj = flag == 1 ? Boolean.valueOf(true): Boolean.valueOf(false);
		}
		else if (type == Byte.class || type == byte.class)
		{
			assert (totalLen == 1);
			obj = Byte.valueOf(bb.readByte());
		}
		else if (type == Short.class || type == short.class)
		{
			assert (totalLen == 2);
			obj = Short.valueOf(bb.readShort());
		}
		else if (type == Integer.class || type == int.class)
		{
			assert (totalLen == 4);
			obj = Integer.valueOf(bb.readInt());
		}
		else if (type == Long.class || type == long.class)
		{
			assert (totalLen == 8);
			obj = Long.valueOf(bb.readLong());
		}
		else if (type == Float.class || type == float.class)
		{
			assert (totalLen == 4);
			obj = Float.valueOf(bb.readFloat());
		}
		else if (type.isEnum())
		{
			// ENUM: DO NOT CHANGE ORDER OF ENUM ORDERS! Hence, 1 byte must be enough.
			assert (totalLen == 1);
			byte enumIx = bb.readByte();
			// values() returns the constants in declaration order, so an index written from
			// ordinal() maps back to the same constant only while that order is kept.
			Object enum_[] = (Object[]) type.getMethod("values").invoke(null);
			// The index is a signed byte, so only 0 to 127 can name a constant; negatives and
			// indices past the constant count throw.
			if (enumIx < 0 || enumIx >= enum_.length)
			{
				throw new IllegalArgumentException("enum index out of range: " + enumIx);
			}
			obj = enum_[enumIx];
		}
		else if (type == String.class)
		{
			byte[] strBuf = new byte[totalLen];
			bb.readBytes(strBuf);
			obj = new String(strBuf, TextCharsets.UTF_8);
		}
		return obj;
	}

	@Override
	public void write(ChannelBuffer bb, Object value) throws IllegalAccessException
	{
		if (type == Boolean.class || type == boolean.class)
		{
			Boolean bvalue = (Boolean) value;
			writeShortLen(1, bb);
			bb.writeByte((byte) (bvalue == false ? 0 : 1));
		}
		else if (type == Byte.class || type == byte.class)
		{
			writeShortLen(1, bb);
			bb.writeByte(((Byte) value).byteValue());
		}
		else if (type == Short.class || type == short.class)
		{
			writeShortLen(2, bb);
			bb.writeShort(((Short) value).shortValue());
		}
		else if (type == Integer.class || type == int.class)
		{
			writeShortLen(4, bb);
			bb.writeInt(((Integer) value).intValue());
		}
		else if (type == Long.class || type == long.class)
		{
			writeShortLen(8, bb);
			bb.writeLong(((Long) value).longValue());
		}
		else if (type == Float.class || type == float.class)
		{
			writeShortLen(4, bb);
			bb.writeFloat(((Float) value).floatValue());
		}
		else if (type.isEnum())
		{
			writeShortLen(1, bb);
			Enum<?> enum_ = (Enum<?>) value;
			bb.writeByte((byte) enum_.ordinal());
		}
		else if (type == String.class)
		{
			byte[] encoded = ((String) value).getBytes(TextCharsets.UTF_8);
			// The prefix counts encoded UTF-8 bytes, not characters: "é" is one char but length 2.
			writeLen(encoded.length, bb);
			bb.writeBytes(encoded);
		}
	}

	/**
	 * Writes a length below 128 as a single byte.
	 */
	public static void writeShortLen(int len, ChannelBuffer bb)
	{
		assert (len < 128);
		byte len7 = (byte) len;
		bb.writeByte(len7);
	}

	/**
	 * Writes a length as three 7-bit groups, most significant first; every
	 * group except the last has its high bit set.
	 */
	public static void writeLen(int len, ChannelBuffer bb)
	{
		// Example for 300: len0 = 300 & 0x7f = 44, then 300 >> 7 = 2 gives len1 = 0x82, and 0
		// gives len2 = 0x80, so the bytes go out as 0x80, 0x82, 0x2C. All three are written even
		// for small lengths (5 becomes 0x80, 0x80, 0x05); the largest length that fits is 2^21 -
		// 1.
		byte len0 = (byte) (len & MASK_SEVEN);
		len = len >> 7;
		byte len1 = (byte) ((len & MASK_SEVEN) ^ 0x80);
		len = len >> 7;
		byte len2 = (byte) ((len & MASK_SEVEN) ^ 0x80);
		len = len >> 7;
		assert (len == 0);
		bb.writeByte(len2);
		bb.writeByte(len1);
		bb.writeByte(len0);
	}

	/**
	 * Reads 7-bit groups until a byte without the high bit set is found.
	 * At most three groups are accepted, matching what writeLen produces.
	 */
	public static int readLen(ChannelBuffer bb)
	{
		int totalLen = 0;
		byte len7 = 0;
		// Starting lastLen7 and len7 at different values forces the first read; afterwards they
		// are equal only when the byte just read had its high bit clear.
		byte lastLen7 = (byte) 0x80;
		int groups = 0;
		while (lastLen7 != len7)
		{
			if (groups == 3)
			{
				throw new IllegalArgumentException("length field exceeds three 7-bit groups");
			}
			groups++;
			lastLen7 = bb.readByte();
			len7 = (byte) (lastLen7 & MASK_SEVEN);
			// Shifts earlier groups up: reading 0x80, 0x82, 0x2C gives 0, then 2, then 2 << 7 | 44
			// = 300.
			totalLen = totalLen << 7 | len7;
		}

		return totalLen;
	}

	public static boolean isSupportedType(Class<?> fieldType)
	{
		// Accepts primitives other than double and char, any enum, and String.
		return (fieldType.isPrimitive() && fieldType != double.class && fieldType != char.class)
				|| fieldType.isEnum() || fieldType == String.class;
	}

}
