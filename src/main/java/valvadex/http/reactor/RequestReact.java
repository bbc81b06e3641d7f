/*
 * Adapts a Reactor Netty HttpServerRequest to the agent's Request interface. The constructor
 * splits the query string once into a parameter map, which the parameter getters then read.
 * Headers, method and remote address are read from the request on each call. Attributes are not
 * held on the request but in a shared static map keyed by its request id.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {
	HttpServerRequest req;

	String queryString;
	Map<String, String> m;

	public RequestReact(HttpServerRequest req) {
		this.req = req;

		String uri = this.req.uri();
		int queryIdx = uri.indexOf("?");
		queryString = null;
		// Only text after a '?' that is not the first character counts as the query, so "?a=1"
		// yields none.
		if (queryIdx > 0) {
			queryString = uri.substring(queryIdx + 1);
		}
		try {
			if (queryString != null && (m == null || m.size() == 0)) {
				Map<String, String> m = new HashMap<String, String>();
				char chars[] = queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				boolean isKey = true;
				String key = null;
				String val = null;
				// isKey tells whether sb is building a key or a value. An '=' inside a value is
				// kept, so "a=b=c" gives a -> "b=c". An '&' after a bare key stores that key with
				// "", so "x&y=1" gives x -> "" and y -> "1".
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '&':
					case '=':
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
							if (chars[i] == '&') {
								m.put(key, "");
								break;
							}
						} else if (chars[i] == '=') {
							sb.append(chars[i]);
							break;
						} else {
							val = sb.toString();
							sb = new StringBuilder();
							m.put(key, val);
						}
						isKey = !isKey;
						break;
					default:
						sb.append(chars[i]);
						break;
					}
				}
				// Flushes the last pair. A trailing bare key gets "", and an empty trailing key,
				// as after "a=1&", is dropped.
				if (sb.toString() != null) {
					val = sb.toString();
					if (isKey) {
						key = val.length() > 0 ? val : null;
						val = "";
					}
					if (key != null && val != null) {
						m.put(key, val);
					}
				}

				this.m = m;
			}
		} catch (Throwable t) {
			// The counter is static and shared by all instances, so only the first ten parse
			// failures are logged.
			if (parseErrorCount-- > 0){
				Logger.println("spring-boot-2.7", "queryString parsing error", t);
			}
		}

	}
	static int parseErrorCount=10;

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
 	public Enumeration getParameterNames() {
		if (m == null)
			return new EmptyEnumeration();
		return new IteratorEnumeration(m.keySet().iterator());
	}

	@Override
	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}

	@Override
	public String getParameter(String key) {
		if (m != null) {
			return m.get(key);
		}
		return null;
	}

	public String getRequestURI() {
		try {
			return new StringBuilder("/").append(req.path()).toString();
		} catch (Throwable t) {
			return safePath();
		}
	}

	public StringBuffer getRequestURL() {
		try {
			return new StringBuffer(new StringBuilder("/").append(req.path()).toString());
		} catch (Throwable t) {
			return new StringBuffer(safePath());
		}
	}

	/**
	 * Builds a path from the raw URI when req.path() throws. The query is cut off and a leading
	 * slash ensured, so "api/x?y=1" becomes "/api/x", and an empty or null URI gives "/".
	 */
	private String safePath() {
		String path = req.uri();
		if (path == null) return "/";
		int queryIdx = path.indexOf('?');
		if (queryIdx >= 0) path = path.substring(0, queryIdx);
		if (path.isEmpty()) return "/";
		return path.charAt(0) == '/' ? path : new StringBuilder("/").append(path).toString();
	}

	@Override
	public String getMethod() {
		return req.method().name();
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {

	}

	@Override
	public boolean isSupportAttr() {
		return false;
	}

	@Override
	public Object getAttribute(String key) {
		// A request without an id has no attribute storage, so this returns null and setAttribute
		// does nothing.
		String reqid = req.requestId();
		if (reqid != null) {
			return reqmap.intern(reqid).get(key);
		}
		return null;
	}

	@Override
	public void setAttribute(String key, Object value) {
		String reqid = req.requestId();
		if (reqid != null) {
			reqmap.intern(reqid).put(key, value);
		}
	}

	/**
	 * Per-request attribute maps keyed by request id. create supplies an empty HashMap for each
	 * new id, and setMax(500) bounds how many ids are held.
	 */
	static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {
		@Override
		protected Map<String, Object> create(String key) {
			return new HashMap<String, Object>();
		}
	}.setMax(500);


}
