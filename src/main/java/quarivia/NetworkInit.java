package quarivia;

/*
 * One-time network set-up done by the first UdpEndpoint thread that runs.
 */
public class NetworkInit {
	static boolean done = false;

	public static synchronized void init() {
		if (done) return;
		done = true;
		// name lookups of peers and servers are not cached forever
		java.security.Security.setProperty("networkaddress.cache.ttl", "60");
	}
}
