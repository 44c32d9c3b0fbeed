/*
 * Returns a list of shares; may block, time out or be interrupted.
 */
package shares;

import com.lanladex.roof.nas_config.ShareAccessThrough;

import java.util.List;
import java.util.concurrent.TimeoutException;

public interface SharesProvider {
	List<ShareAccessThrough> getShares() throws TimeoutException, InterruptedException;
}
