// Example: does the agent's part (binds a trace, makes the calls) and prints what each job of the module produced.
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.api.trace.Request;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.MessageStep;
import valvadex.spring2_7.KafkaProfile;
import valvadex.spring2_7.WeaveConf;

public class Example {
	public static void main(String[] args) {
		// Starts a Reactor Netty server on a loopback port that the OS picks (port 0). Each reply
		// echoes what RequestReact reads from the request, so the printed reply shows the method,
		// the URI, the x parameter, the traceparent the client sent and the caller's address.
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			Request r = new RequestReact(req);
			return res.sendString(Mono.just(r.getMethod() + " " + r.getRequestURI() + " x=" + r.getParameter("x")
					+ " traceparent=" + r.getHeader("traceparent") + " from " + r.getRemoteAddr()));
		}).bindNow();
		// The {id} and {x} placeholders are filled in order from call's varargs, so a call with 1
		// and "a" requests /hello/1?x=a.
		String url = "http://127.0.0.1:" + server.port() + "/hello/{id}?x={x}";
		// Binds a trace to this thread, and the calls below are recorded on its profile, so it
		// must be started before the first call.
		TraceContext ctx = TraceContextManager.start("/example");
		System.out.println("-- RestTemplate, woven");
		RestTemplate template = new RestTemplate();
		call(ctx, template, url, 1, "a");
		call(ctx, template, url, 2, "b");
		System.out.println("-- RestTemplate, interceptor mode");
		// Switched on for the same template after two calls, so the third call is the only one
		// made after the switch.
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		call(ctx, template, url, 3, "c");

		System.out.println("-- Kafka send");
		RecordHeaders headers = new RecordHeaders();
		// Writes the sender's trace headers into headers and returns the step id it used; the loop
		// decodes each value with the platform's default charset.
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		for (Header h : headers)
			System.out.println(h.key() + "=" + new String(h.value()));
		System.out.println("-- Kafka receive");
		// The receive side takes this switch from a system property; with it on, a MessageStep
		// listing the headers is added, and that step is read below as profile entry 0.
		System.setProperty("trace_kafka_header_enabled", "true");
		// Stands for the receiving transaction and is not bound to the thread; receiving copies
		// the sender's mtid and step id into it.
		TraceContext consumer = new TraceContext("/consume");
		KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
		System.out.println("sender mtid " + ctx.mtid + ", receiver mtid " + consumer.mtid + ", step id sent "
				+ stepId + ", receiver's caller step id " + consumer.mcaller_stepId);
		MessageStep step = (MessageStep) consumer.profile.get(0);
		// The step stores only a hash, so its name is looked up in DataTextAgent.MESSAGE. desc
		// already ends each header with a newline, which is why print is used.
		System.out.print("step " + DataTextAgent.MESSAGE.get(step.hash) + ":\n" + step.desc);
		TraceContextManager.end();
		server.disposeNow();
	}

	static void call(TraceContext ctx, RestTemplate template, String url, Object... vars) {
		// Records the profile size first so that the loop prints only the entries this call added.
		int recorded = ctx.profile.size();
		System.out.println("reply: " + template.execute(url, HttpMethod.GET, null,
				r -> StreamUtils.copyToString(r.getBody(), java.nio.charset.StandardCharsets.UTF_8), vars));
		for (Object o : ctx.profile.subList(recorded, ctx.profile.size())) {
			// The cast expects every entry added during the call to be an HttpcContext; any other
			// type would throw ClassCastException.
			HttpcContext c = (HttpcContext) o;
			System.out.println("recorded: " + c.spec.host + ":" + c.spec.port + " url=" + c.spec.url + " parameter="
					+ c.spec.parameter + " status=" + c.status + " error=" + c.thr);
		}
	}
}
