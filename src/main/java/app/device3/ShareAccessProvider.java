/*
 * Supplies one ShareAccessThrough value on request.
 */
package app.device3;

import com.lanladex.roof.nas_config.ShareAccessThrough;

public interface ShareAccessProvider {
	ShareAccessThrough getShareAccess();

}
