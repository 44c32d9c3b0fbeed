/*
 * Base Torrent implementation that takes its name and toString from getDisplayName and its
 * equality from getInfoHash: two Torrents are equal when their info-hash keys are equal, even
 * across implementations.
 */
package torrent;

public abstract class AbstractTorrentHandle 
implements Torrent
{

	@Override
	public String getName() 
	{
		return this.getDisplayName();
	}

	@Override
	public String toString()
	{
		return this.getDisplayName();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Torrent)
		{
			return this.getInfoHash().equals(((Torrent)other).getInfoHash());
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return this.getInfoHash().hashCode();
	}
}
