/*
 * Receives a reply holding a list of server address entries and a long timestamp.
 */
package callbacks;

import net.talletra.ResponseHandler;
import net.jalriro.address.ServerAddressEntry;

import java.util.List;

public interface ServerListCallback extends ResponseHandler {
    void accept(List<ServerAddressEntry> servers, long timestamp);
}
