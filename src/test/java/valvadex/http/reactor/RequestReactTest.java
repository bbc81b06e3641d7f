/*
 * Tests RequestReact against a live Reactor Netty server. The handler calls each Request accessor
 * and echoes the results joined by spaces, and get fetches a path through HttpURLConnection with
 * an X-Test header. Each assertion therefore compares one whole echo line.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.api.trace.Request;

class RequestReactTest {
	@Test
	void readsReactorNettyRequest() throws Exception {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			Request r = new RequestReact(req);
			// The attribute is set before the reply is built, so the trailing v shows that
			// getAttribute returns what setAttribute stored on the same wrapper.
			r.setAttribute("k", "v");
			return res.sendString(Mono.just(r.getMethod() + " " + r.getRequestURI() + " "
					+ new TreeSet<Object>(Collections.list(r.getParameterNames())) + " " + r.getParameter("x") + ","
					+ r.getParameter("y") + " " + Collections.list(r.getHeaderNames()).contains("X-Test") + " "
					+ r.getHeader("X-Test") + " " + r.getRemoteAddr() + " " + r.getAttribute("k")));
		}).bindNow();
		try {
			assertEquals("GET /a/b [x, y] 1,2 true h 127.0.0.1 v", get(server.port(), "/a/b?x=1&y=2"));
			// With no query string, the name list is empty and both parameters are null.
			assertEquals("GET /c [] null,null true h 127.0.0.1 v", get(server.port(), "/c"));
			// A bare x gives an empty value, y is split only at its first = and so keeps 2=3, and
			// the trailing & adds no name, which gives "[x, y] ,2=3".
			assertEquals("GET /d [x, y] ,2=3 true h 127.0.0.1 v", get(server.port(), "/d?x&y=2=3&"));
		} finally {
			server.disposeNow();
		}
	}

	static String get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestProperty("X-Test", "h");
		try (InputStream in = c.getInputStream()) {
			// The \A delimiter makes Scanner return the whole body as one token.
			java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.next();
		}
	}
}
