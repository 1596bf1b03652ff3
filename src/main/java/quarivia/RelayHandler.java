package quarivia;

/*
 * Media that arrives on a relay endpoint (UdpEndpoint mode 4): it is handed to the call line as
 * if it came straight from the peer.
 */
public class RelayHandler {
	PhoneCore core = null;
	SockListener media = null;

	public RelayHandler(PhoneCore core, SockListener media) {
		this.core = core;
		this.media = media;
	}
	public void onPacket(UdpEndpoint ep, String ip, int port, byte[] data, int length) {
		this.media.relayAddress = ip;
		this.media.relayPort = port;
		this.media.onAudioPacket(ip, port, data, length);
	}
}
