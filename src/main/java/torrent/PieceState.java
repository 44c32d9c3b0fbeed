package torrent;

public interface PieceState 
{
	byte getState();
	
	boolean isComplete();
	
	byte getFlags();
	
	byte[] getData();
}
