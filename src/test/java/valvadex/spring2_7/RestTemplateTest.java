/*
 * Tests RestTemplate tracing, in woven and in interceptor mode, against a JDK HttpServer on a free
 * loopback port. The server answers 200 with body hi for paths starting with /hello and 404
 * otherwise, and it keeps the last request's headers in received so tests can check which trace
 * headers went out. reset unbinds the trace and turns both switches off after each test, so one
 * test's mode does not carry into the next.
 */
package valvadex.spring2_7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class RestTemplateTest {
	static HttpServer server;
	/**
	 * volatile because the server's handler thread writes it and the test thread reads it.
	 */
	static volatile Headers received;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			received = ex.getRequestHeaders();
			// The length 2 is the byte count of "hi"; the 404 reply carries the same body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/hello") ? 200 : 404, 2);
			ex.getResponseBody().write("hi".getBytes());
			ex.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@AfterEach
	void reset() {
		TraceContextManager.end();
		WeaveConf.trace_resttemplate_interceptor_enabled = false;
		WeaveConf.trace_resttemplate_query_string_enabled = false;
	}

	/**
	 * Builds the full URL on the server's port and fills {} placeholders from vars. A 4xx reply
	 * surfaces as HttpClientErrorException from RestTemplate's default error handler.
	 */
	static String get(RestTemplate template, String path, Object... vars) {
		return template.execute("http://127.0.0.1:" + server.getAddress().getPort() + path, HttpMethod.GET, null,
				r -> StreamUtils.copyToString(r.getBody(), StandardCharsets.UTF_8), vars);
	}

	@Test
	void wovenRecordsCallAndSendsTraceHeaders() {
		TraceContext ctx = TraceContextManager.start("/t");
		assertEquals("hi", get(new RestTemplate(), "/hello/{id}", 7));
		assertEquals(1, ctx.profile.size());
		HttpcContext call = (HttpcContext) ctx.profile.get(0);
		// The recorded url keeps the template /hello/{id}, and the 7 appears separately as the
		// parameter, so the expected text is host:port/hello/{id} 7 200.
		assertEquals("127.0.0.1:" + server.getAddress().getPort() + "/hello/{id} 7 200",
				call.spec.host + ":" + call.spec.port + call.spec.url + " " + call.spec.parameter + " " + call.status);
		// The traceparent sent must be built from the step id recorded for this call, which ties
		// the outgoing header to the recorded call.
		assertEquals(ctx.trasferMTID_TRACEPARENT(call.spec.stepId), received.getFirst("traceparent"));
		assertEquals(TraceContext.transferPOID(), received.getFirst("x-valvadex-poid"));
	}

	@Test
	void wovenRecordsErrorAndRethrows() {
		TraceContext ctx = TraceContextManager.start("/t");
		HttpClientErrorException e = assertThrows(HttpClientErrorException.class, () -> get(new RestTemplate(), "/none"));
		// assertSame checks that the recorded Throwable is the same exception that was rethrown to
		// the caller.
		assertSame(e, ((HttpcContext) ctx.profile.get(0)).thr);
	}

	@Test
	void wovenWithoutContextPassesThrough() {
		// No trace is bound here, since reset ended it, so the call must still succeed and send no
		// traceparent.
		assertEquals("hi", get(new RestTemplate(), "/hello/{id}", 1));
		assertNull(received.getFirst("traceparent"));
	}

	@Test
	void interceptorRegisteredOnceAndRecordsCalls() {
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		TraceContext ctx = TraceContextManager.start("/t");
		RestTemplate template = new RestTemplate();
		// With the query-string switch on, the recorded url keeps ?q=1.
		assertEquals("hi", get(template, "/hello?q=1"));
		assertThrows(HttpClientErrorException.class, () -> get(template, "/none"));
		List<?> interceptors = ((InterceptingHttpAccessor) (Object) template).getInterceptors();
		// Two calls on one template still leave exactly one interceptor, so registration does not
		// repeat on each call.
		assertEquals(1, interceptors.size());
		assertTrue(interceptors.get(0) instanceof ValvadexRestTemplateInterceptor);
		HttpcContext ok = (HttpcContext) ctx.profile.get(0), notFound = (HttpcContext) ctx.profile.get(1);
		assertEquals("/hello?q=1 200 /none 404 Not Found",
				ok.spec.url + " " + ok.status + " " + notFound.spec.url + " " + notFound.status + " " + notFound.reason);
		// Only the presence of the header is checked here, not its value.
		assertTrue(received.containsKey("traceparent"));
	}
}
