/*
 * Tests the Kafka header round trip: a thread-bound sender writes trace headers into
 * RecordHeaders, and an unbound receiver TraceContext reads them back. The settings involved are
 * JVM-wide statics and a system property, so reset unbinds the trace, turns multi-trace back on
 * and clears the header property after each test.
 */
package valvadex.spring2_7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

class KafkaProfileTest {
	@AfterEach
	void reset() {
		TraceContextManager.end();
		ConfMTrace.mtrace_enabled = true;
		System.clearProperty("trace_kafka_header_enabled");
	}

	@Test
	void sendThenReceiveContinuesTrace() {
		TraceContext sender = TraceContextManager.start("/send");
		RecordHeaders headers = new RecordHeaders();
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		TraceContext receiver = new TraceContext("/recv");
		KafkaProfile.recvKafkaHeader(receiver, "topic", headers);
		// A fresh TraceContext starts with mtid 0, so a nonzero value shows that sending assigned
		// one.
		assertNotEquals(0, sender.mtid);
		assertEquals(sender.mtid, receiver.mtid);
		assertEquals(stepId, receiver.mcaller_stepId);
		assertEquals(sender.txid, receiver.mcaller_txid);
		assertEquals(TraceContext.transferPOID(), receiver.mcaller_poid);
		// Without the header property, receiving copies the ids but adds no step.
		assertTrue(receiver.profile.isEmpty());
	}

	@Test
	void headersStepHidesIgnoredKeysAndSurvivesBadTraceparent() {
		System.setProperty("trace_kafka_header_enabled", "true");
		// A key in this set is still listed, but with its value shown as #.
		ConfTrace.trace_http_header_ignore_keys.add("secret");
		RecordHeaders headers = new RecordHeaders();
		headers.add("secret", "pw".getBytes());
		headers.add("k", "v".getBytes());
		// The trace id part cannot be read, but the parent part is hex 7; the test expects
		// receiving not to throw and still to take 7 as the caller step id.
		headers.add("traceparent", "00-bad-0000000000000007-01".getBytes());
		headers.add("x-valvadex-poid", "p1".getBytes());
		TraceContext receiver = new TraceContext("/recv");
		KafkaProfile.recvKafkaHeader(receiver, "topic", headers);
		String desc = ((MessageStep) receiver.profile.get(0)).desc;
		// Each header appears as key=value followed by a newline.
		assertTrue(desc.contains("secret=#\n") && desc.contains("k=v\n"), desc);
		assertEquals(7, receiver.mcaller_stepId);
		assertEquals("p1", receiver.mcaller_poid);
		// The context is expected to be marked as checked even though no trace id could be read.
		assertTrue(receiver.mtid_build_checked);
	}

	@Test
	void mtraceOffAddsNothing() {
		// With multi-trace off, sending returns 0 and writes no header, and receiving ignores even
		// a poid header.
		ConfMTrace.mtrace_enabled = false;
		TraceContextManager.start("/send");
		RecordHeaders headers = new RecordHeaders();
		assertEquals(0, KafkaProfile.sendKafkaHeader(headers));
		assertFalse(headers.iterator().hasNext());
		// Added by hand, because sending wrote nothing, to show that the receiver ignores it while
		// multi-trace is off.
		headers.add("x-valvadex-poid", "p1".getBytes());
		TraceContext receiver = new TraceContext("/recv");
		KafkaProfile.recvKafkaHeader(receiver, "topic", headers);
		assertEquals(null, receiver.mcaller_poid);
		assertTrue(receiver.profile.isEmpty());
	}
}
