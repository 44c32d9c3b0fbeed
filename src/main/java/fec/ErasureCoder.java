package fec;

import app.util.Packet;
import com.onionnetworks.fec.Native8Code;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Wrapper around an FEC codec. Uses the native codec when it is available and falls back
 * to another codec otherwise; refuses to start if the codec's memory check fails.
 */
public class ErasureCoder 
{
	
	private static final Logger logger = LoggerFactory.getLogger(ErasureCoder.class);
	
	public ErasureCoder()
	{
		this.chunkSize = 32;
		// 4096 * 32 = 131072.
		this.packetSize = 4096 * this.chunkSize;

		try
		{
			// Falls back to the codec below if this native one cannot load.
			this.codec = new Native8Code(chunkSize, 256);
		}
		catch (ExceptionInInitializerError e)
		{
			logger.warn("native library for FEC codes not available");
		}
		catch (NoClassDefFoundError e)
		{
			// Native codec class missing: silently use the fallback below
		}
		catch (UnsatisfiedLinkError e)
		{
			logger.warn("native library for FEC codes not available");
		}
		
		if (codec == null)
		{
			// Used only when the native codec failed to load.
			codec = new com.onionnetworks.fec.PureCode(chunkSize, 256);
		}
		
		// Any nonzero result aborts construction; no coder is built.
		int memCheck = codec.memoryCheck();
		
		if (memCheck != 0)
		{
			logger.error(
				"@HIGHPRIO Memory integrity compromised, checksum=" + memCheck + "\n" +
				"Memory: " + this.codec.memoryStatus(),
				new RuntimeException(codec.toString())
			);
			
			// Thrown after logging so the failure is both recorded and fatal to the caller.
			throw new RuntimeException("Memory integrity compromised, checksum=" + memCheck);
		}			
	}
	
	public final void encode(Packet[] packets, Packet[] dst, int[] idxes)
	{
		codec.encode(packets, dst, idxes);
	}
	
	public final void decode(Packet[] data, int[] idxes)
	{
		codec.decode(data, idxes);
	}
	
	@Override 
	public String toString()
	{
		return codec.toString();
	}
	
	private final int chunkSize;
	
	private final int packetSize;
	
	/**
	 * Not final because the fallback may replace it after the try block.
	 */
	private com.onionnetworks.fec.FECCode codec;
	
}
