/*
 * Traces outgoing RestTemplate calls in one of two ways, chosen per call by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode, execute only makes sure
 * ValvadexRestTemplateInterceptor is registered on this instance and leaves the tracing to it.
 * Otherwise execute builds an HttpCallSpec from the URL and wraps the request callback, so that
 * the $$transfer headers are added and the HTTP call is started when the request is written. It
 * also wraps the response extractor to capture status and reason, and ends the call in the finally
 * block.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_7.WeaveConf;
import valvadex.spring2_7.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {

	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
			@Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {
		final TraceContext callCtx;			//org driven mode
		final RequestCallback requestCallbackOrg;//org driven mode
		final ResponseExtractor<T> responseExtractorOrg;//org driven mode
		// org driven mode
		final OBJECT<HttpcContext> hctxRef = new OBJECT<HttpcContext>();
		final HttpCallSpec spec;
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT<String>();
		// Read once into a local so that the try body and the finally block work from the same
		// mode.
		boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
        try {
        	if (interceptorMode) {
        		// The per-instance flag skips repeated registration calls, and registerInterceptor
        		// itself also declines to add a second interceptor to the list.
        		if(!valvadex_interceptor_added) {
        			ValvadexRestTemplateInterceptor.registerInterceptor(this);
        			valvadex_interceptor_added=true;
        		}
        	} else {
        		TraceContext ctx = TraceContextManager.getLocalContext();
                // With no trace context on this thread, the request runs untraced.
                if(ctx == null) 
                	return OriginMethod.callRestClientException();
	 	        spec = new HttpCallSpec();
		        spec.driver = "RestTemplate";
		        
		        try {
		        	URL urlObj = new URL(url);
		        	spec.url=urlObj.getPath();
		        	if(StringUtil.isEmpty(spec.url)) spec.url = "/";
		        	spec.host=urlObj.getHost();
		        	spec.port=urlObj.getPort();
		        	// URL.getPort returns -1 when no port is written, so the scheme's default port
		        	// is recorded instead.
		        	if(spec.port <= 0){
						if("https".equals(urlObj.getProtocol())){
				        	spec.port=443;
				   		}else{
				   			spec.port=80;
				   		}
		        	}
		        } catch (Exception e) {
		        	// A URL that fails to parse leaves path and host empty instead of failing the
		        	// call.
		        	spec.url="";
		        	spec.host="";
		        }
		        // Variables are recorded joined by commas, e.g. ("a", 5) gives "a,5".
		        if(uriVariables != null && uriVariables.length>0){
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < uriVariables.length; i++) {
						if (i > 0) {
							sb.append(",");
						}
						sb.append(uriVariables[i]);
					}
					spec.parameter = sb.toString();
		        }
		        callCtx=ctx;
		        requestCallbackOrg = requestCallback;
		        // Reassigning the parameter lets the OriginMethod call below use this wrapper. The
		        // trace headers are added and the call is started before the caller's own callback
		        // runs.
		        requestCallback = new RequestCallback() {
					@Override
					public void doWithRequest(ClientHttpRequest request) throws IOException {
						
						spec.stepId = $$transfer(request.getHeaders(), callCtx);
						hctxRef.value=TxHttpC.startHttpCall(spec);
						if (requestCallbackOrg != null) {
							requestCallbackOrg.doWithRequest(request);
						}
					}
				};
				responseExtractorOrg=responseExtractor;
				// Status and reason are captured before delegating. A 200 leaves reason null, and
				// an error while reading the status is ignored so that extraction still proceeds.
				responseExtractor = new ResponseExtractor<T>() {
					public T extractData(ClientHttpResponse response) throws IOException {
						try {
							status.value = response.getStatusCode().value();
							reason.value = status.value == 200 ? null : response.getStatusText();
						} catch (Throwable e1) {
						}
						return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
					}
				};

	        }
	        return OriginMethod.callRestClientException();
        } catch (RestClientException e) {
        	// Kept so that endHttpCall records the failure before it propagates.
        	thr = e;
        	throw e;
        } finally {
            if (!interceptorMode) {	// for original driven
	        	try {
	        		TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable e) {
				}
            }
        }

	}

	/**
	 * Adds the trace headers to an outgoing request and returns the caller step id sent with them.
	 * It returns 0 when multi-tracing is off or any step throws. The caller header goes out only
	 * for a nonzero mtid, and the traceparent only when one can be built.
	 */
	static  long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (!ConfMTrace.mtrace_enabled)
				return 0;
			TraceHttpc.setRatedMtraceKey(ctx);
			headers.add(ConfMTrace._trace_mtrace_poid_key,TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled)
				headers.add(ConfMTrace._trace_mtrace_spec_key1,ctx.transferSPEC_URL1());
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				headers.add(ConfMTrace._trace_mtrace_caller_key,ctx.transferMTID_CALLERTX(stepId));
			}
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key,traceparent);
				}
			}
			return stepId;
		} catch (Throwable e) {
		}
		return 0;
	}
	// for interceptor mode
	private volatile boolean valvadex_interceptor_added=false;

	


}
