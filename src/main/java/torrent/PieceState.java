package torrent;

public interface PieceState 
{
	byte getType();
	
	boolean isSupported();
	
	byte getKeyType();
	
	byte[] toBytes();
}
