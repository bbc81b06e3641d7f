/*
 * Traces RestTemplate calls as a ClientHttpRequestInterceptor. registerInterceptor adds one
 * instance to a template's interceptor list. For each intercepted request that has a trace context
 * on its thread, intercept builds an HttpCallSpec from the URI, adds the trace headers and starts
 * an HTTP call. That call is ended with status, reason and any failure once execution returns or
 * throws.
 */
package valvadex.spring2_7;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {
	public static void registerInterceptor(Object restTemplate) {
		try {
			// The argument must be an InterceptingHttpAccessor, or the cast fails and only a log
			// line results. Scanning the list first prevents adding a second instance.
			InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
			List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
			for (int i = 0; i < interceptors.size(); i++) {
				if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
					return;
				}
			}
			interceptors.add(new ValvadexRestTemplateInterceptor());
		} catch (Throwable t) {
			Logger.println("RestTemplate", 10, "registerInterceptor", t);
		}
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return execution.execute(request, body);
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "RestTemplate";
		URI uri = request.getURI();
		if (uri != null) {
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			if (StringUtil.isEmpty(spec.url))
				spec.url = "/";
			// With this option on, the raw query stays in the recorded URL, e.g. "/items?id=7".
			if (WeaveConf.trace_resttemplate_query_string_enabled) {
				String query = uri.getRawQuery();
				if (query != null && query.length() > 0) {
					spec.url = spec.url + "?" + query;
				}
			}
			// URI.getPort returns -1 when no port is given, so the scheme's default port is used.
			if (spec.port <= 0) {
				if ("https".equals(uri.getScheme())) {
					spec.port = 443;
				} else {
					spec.port = 80;
				}
			}
		}
		// Header failures are ignored, so the request still goes out, only without the propagated
		// ids.
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceHttpc.setRatedMtraceKey(ctx);
				request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled)
					request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				spec.stepId = TraceContext.getNextCallerStepId();
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {

					request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key,
							ctx.transferMTID_CALLERTX(spec.stepId));
				}

				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(spec.stepId);
					if (traceparent != null) {
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}

		} catch (Throwable e) {
		}

		// Started after the headers so that the spec already carries the step id that was sent.
		final HttpcContext hctx = TxHttpC.startHttpCall(spec);
		Throwable thr = null;
		ClientHttpResponse response = null;
		// If execution throws, the call is recorded with status 0 and a null reason.
		int status = 0;
		String reason = null;
		try {
			response = execution.execute(request, body);
			try {
				status = response.getStatusCode().value();
				reason = status == 200 ? null : response.getStatusText();
			} catch (Throwable e) {
			}
		} catch (IOException e) {
			thr = e;
			throw e;
		} catch (RuntimeException e) {
			thr = e;
			throw e;
		} finally {
			try {
				TxHttpC.endHttpCall(hctx, status, reason, thr);
			} catch (Throwable e) {
			}
		}
		return response;
	}
}
