/*
 * Builds a URL string from a protocol, a fixed host, a path and optional query parameters joined
 * with '&'.
 */
package app.collections;

import app.access.FilePath;

import protocol.BaseRuntimeException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public final class UrlBuilder {
	
	public static String build(String protocol, FilePath path, ArrayList<String> params) {
		try {
			String query = null;
			if(params != null && !params.isEmpty()) {
				for(String s : params) {
					// With no parameters query stays null, so the URI gets no '?' at all.
					query = (query == null ? "" : query + "&") + s;
				}
			}
			String p = path.toString();
			// The path always gets a leading and a trailing slash, e.g. "a/b" becomes "/a/b/".
			p = p.startsWith("/") ? p : "/" + p;
			p += "/";
			URI u = new URI(protocol, "www.storage.example", p, query, null);
			String url = u.toString();
			// '+' is legal in a URI, so the constructor keeps it; encoding it as %2B stops it
			// being read as a space.
			return url.replace("+", "%2B");
		} catch(URISyntaxException ex) {
			throw new BaseRuntimeException(ex);
		}
	}

}
