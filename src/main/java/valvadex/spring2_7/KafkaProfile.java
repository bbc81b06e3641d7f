/*
 * Carries cross-service trace identifiers in Kafka record headers. sendKafkaHeader adds the
 * current thread's trace headers to an outgoing record and returns the step id it used.
 * recvKafkaHeader decodes incoming headers into a string map, may record them as a profile step,
 * and passes them to recvMtrace. recvMtrace restores caller ids from a traceparent header and the
 * agent's own keys, and falls back to createId when no id was settled.
 */
package valvadex.spring2_7;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	/**
	 * Shared by both traceparent parse branches. Because the check happens before the decrement,
	 * at most 31 errors are logged.
	 */
	static int mtraceErrorCount=30; 
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;
		Configure conf = Configure.getInstance();
		// Read from configuration on every call instead of being cached.
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		if (trace_kafka_header_enabled || ConfMTrace.mtrace_enabled) {
			final Map<String, String> mapHeader = new HashMap<String, String>();
			if (headers != null)
				headers.forEach(h -> {
					int len = 0;
					try {
						byte[] b = h.value();
						if (b == null)
							mapHeader.put(h.key(), "null");
						else {
							len = b.length;
							if (len > 1024) {
								mapHeader.put(h.key(), new String(b, 0, 1024));
							} else {
								mapHeader.put(h.key(), new String(b));
							}
						}
					} catch (Exception e) {
						mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
					}
				});
			
			if (trace_kafka_header_enabled) {
				int start_time=ctx.getElapsedTime();
				int hash = HashUtil.hash("KAFKA-HEADERS");
				DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
				MessageStep step = new MessageStep();
				step.hash = hash;
				step.start_time=start_time;
				StringBuilder vb=new StringBuilder();
 				// Writes one "key=value" line per header, in HashMap order. Keys listed in
 				// trace_http_header_ignore_keys show "#" instead of their value.
 				for(String key:mapHeader.keySet()) {
 					vb.append(key).append("=");
 					if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
 						vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
 					} else {
 						vb.append("#\n");
 					}
 				}
				step.desc=vb.toString();
				ctx.profile.add(step);
			}
			if (ConfMTrace.mtrace_enabled) { 
				try {
					recvMtrace(ctx, mapHeader);
				} catch (Throwable t) {
					Logger.println("KafkaMTrace", 10, t);
				}
			}

		}

	}

	private static void recvMtrace(TraceContext ctx, Map<String, String> mapHeader) {
		{
			String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
			boolean hasTraceparentKey = false;
			long traceparentStepId = 0;
			long traceparentMtid = 0;
			if (traceparent != null) {
				hasTraceparentKey=true;
				// Expects the dash-separated form version-traceid-parentid-flags. The mtid is the
				// last 16 hex digits of the trace id, so a trace id ending in "000000000000002a"
				// gives 42. The parent id becomes the caller step id.
				String[] parts = traceparent.trim().split("-");
				if (parts.length >= 4) {
					String mcallerTraceIdValue = parts[1];
					ctx.mcallerTraceparentValue = mcallerTraceIdValue;
					try {
						String mtidHex = mcallerTraceIdValue.substring(16);
						traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
						ctx.mtid = traceparentMtid;
						if (ctx.mtid != 0)
							ctx.mtid_build_checked = true;
					} catch (Throwable e) {
						if (mtraceErrorCount-- >= 0)
							Logger.println("traceparent", e);
					}
					try {
						traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
						ctx.mcaller_stepId = traceparentStepId;
					} catch (Throwable e) {
						if (mtraceErrorCount-- >= 0)
							Logger.println("traceparent", e);
					}
				}
			}
			boolean hasCallerTx = false;
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			// The caller transaction and spec headers are read only when the poid header is
			// present.
			if (poid != null) {
				ctx.setCallerPOID(poid);
				if (ConfMTrace.mtid_mtrace_enabled) {
					String callerTx = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (callerTx != null) {
						ctx.setTransferMTID_CALLERTX(callerTx);
						hasCallerTx = true;
					}
				}
				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}
			if (hasTraceparentKey) {
				MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
			}

			if (ConfMTrace._custom_trace_header_enabled) {
				MTraceHelper.applyCustomTrace(ctx, mapHeader.get(ConfMTrace.custom_trace_header_key), hasCallerTx, traceparentMtid);
			}
			// If nothing above marked the mtid as settled, a fresh one is drawn through createId,
			// and that result can be 0.
			if(!ctx.mtid_build_checked) {
				ctx.mtid = createId();
				ctx.mtid_build_checked=true;
 			}
		}
	}
	/**
	 * Returns 0 when the rate is zero or less, and a new key on every call when all transactions
	 * are traced. Otherwise the two digits above the last two are compared with mtrace_rate: for
	 * 123456, (123456/100)%100 is 34, so the key is kept only if mtrace_rate exceeds 34.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}
		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		} else {
			// keep an id only when its sampled digits fall under mtrace_rate
			long next = KeyGen.next();
			if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
				return next;
			} else {
				return 0;
			}
		}

	}
	/**
	 * Header values are sent as bytes in the platform charset. A step id is drawn only when mtid
	 * tracing is on and the mtid is nonzero; otherwise the traceparent is built with step id 0.
	 * The method also returns 0 when nothing was sent or anything threw.
	 */
	public static long sendKafkaHeader(Headers headers) {
		long stepId=0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if(ctx==null)return 0;
				TraceHttpc.setRatedMtraceKey(ctx);
				headers.add(ConfMTrace._trace_mtrace_poid_key,TraceContext.transferPOID().getBytes());
				if (ConfMTrace.stat_mtrace_enabled) {
					headers.add(ConfMTrace._trace_mtrace_spec_key1,ctx.transferSPEC_URL1().getBytes());
				}
				if (ConfMTrace.mtid_mtrace_enabled) {
					if(ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key,ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
					if (traceparent != null) {
						headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
					}
				}

			}

		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}
		return stepId;
	}

}
