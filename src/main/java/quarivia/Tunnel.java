package quarivia;

/*
 * The tunnel path of UdpEndpoint. Tunnel mode needs the maker's own tunnel servers, so nothing here
 * turns it on (core.tunnel stays null); the type carries the calls UdpEndpoint makes on it.
 */
public class Tunnel {
	PhoneCore core = null;

	public Tunnel(PhoneCore core) {
		this.core = core;
	}
	/** Sends a packet of the given kind through the tunnel endpoint to its server. */
	public boolean send(int kind, byte[] data, int length) {
		if (this.core.tunnelEndpoint == null) return false;
		return this.core.tunnelEndpoint.sendToPeer(data, length);
	}
	/** Signalling that arrives through the tunnel goes to the SIP user agent. */
	public void receive(UdpEndpoint ep, String ip, int port, byte[] data, int length, int localPort, Object tag) {
		if (this.core.engine != null && this.core.engine.mainthread != null) this.core.engine.mainthread.onPacket(ip, port, data, length, localPort);
	}
	public void receiveMedia(UdpEndpoint ep, String ip, int port, byte[] data, int length, int localPort, Object tag, int kind) {
		this.core.log(6, "EVENT,tunnel media " + PhoneCore.intToString(kind) + " " + PhoneCore.intToString(length));
	}
}
