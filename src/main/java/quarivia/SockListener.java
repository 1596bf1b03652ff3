package quarivia;

/*
 * One call line: its state (12 to 14 are the connected states), its dialog and its media.
 */
public class SockListener {
	public PhoneCore core = null;
	public int state = 0;
	public CallInfo callInfo = new CallInfo();
	public long rtpStartTime = 0L;
	public byte[] p2pBuffer = new byte[4096];
	public boolean p2pEstablished = false;
	public int localP2pId = 0, remoteP2pId = 0, expectedP2pId = 0, p2pPort = 0, relayPort = 0;
	public String p2pAddress = "", relayAddress = "";

	public SockListener(PhoneCore core) {
		this.core = core;
	}
	public String serverAddress() { return ""; }
	public int serverPort() { return 0; }
	public void onAudioPacket(String ip, int port, byte[] data, int length) { throw new UnsupportedOperationException("J4"); }
	public void onVideoPacket(String ip, int port, byte[] data, int length) { throw new UnsupportedOperationException("J10"); }
	public int encryptP2p(byte[] data, int length) { return this.core.encrypt(data, length, this.p2pBuffer); }
	public int decryptP2p(byte[] data, int length, byte[] out) { return this.core.decrypt(data, length, out); }
}
