// Stand-in for the valvadex agent: one traced transaction and the multi-trace values it sends and receives.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.KeyGen;

public class TraceContext {
	private static final String POID = Long.toHexString(KeyGen.next());

	public final String service_name;
	public final long txid = KeyGen.next();
	private final long start_time = System.currentTimeMillis();
	public final List<Object> profile = new ArrayList<Object>();

	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_stepId;
	public long mcaller_txid;
	public String mcallerTraceparentValue;
	public String mcaller_poid;
	public String mcaller_spec_url;
	public String mcaller_custom_trace;

	public TraceContext(String service_name) {
		this.service_name = service_name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start_time);
	}

	public static String transferPOID() {
		return POID;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public String transferSPEC_URL1() {
		return String.valueOf(service_name);
	}

	public void setTransferSPEC_URL1(String value) {
		mcaller_spec_url = value;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] parts = value.split(",");
		mtid = Long.parseLong(parts[0]);
		if (mtid != 0)
			mtid_build_checked = true;
		mcaller_txid = Long.parseLong(parts[1]);
		mcaller_stepId = Long.parseLong(parts[2]);
	}

	public String trasferMTID_TRACEPARENT(long stepId) {
		return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}
}
