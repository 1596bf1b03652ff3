package quarivia;

import java.util.ArrayDeque;

/*
 * One call line: its state (12 to 14 are the connected states), its dialog and its media:
 * the SDP offer/answer (RFC 4566, RFC 3264), G.711 audio over RTP (RFC 3550, RFC 3551) and
 * received telephone-events (RFC 4733).
 */
public class SockListener {
	public PhoneCore core = null;
	public int index = 0;
	public int state = 0;
	public CallInfo callInfo = new CallInfo();
	public long rtpStartTime = 0L;
	public byte[] p2pBuffer = new byte[4096];
	public boolean p2pEstablished = false;
	public int localP2pId = 0, remoteP2pId = 0, expectedP2pId = 0, p2pPort = 0, relayPort = 0;
	public String p2pAddress = "", relayAddress = "";
	public UdpEndpoint audio = null;
	public int payload = -1, dtmfPayload = -1, rtpReceived = 0, rtpSent = 0, lastLevel = 0;
	public boolean sendMuted = false;
	public String remoteDirection = "sendrecv";
	String remoteIp = "", lastSdpBody = "";
	int remotePort = 0, sdpVersion = 0, sessionId = 0;
	long lastDtmfTimestamp = -1L;
	volatile boolean sending = false;
	Thread sender = null;
	final ArrayDeque<byte[]> feed = new ArrayDeque<byte[]>();
	byte[] feedPart = new byte[320];
	int feedPartLength = 0;
	final byte[] received = new byte[32000];
	int receivedLength = 0;

	public SockListener(PhoneCore core, int index) {
		this.core = core;
		this.index = index;
		this.sessionId = this.core.random(1, 1000000000);
	}
	/** Clears the line for a new call; media of the previous call is stopped. */
	public void reset() {
		stopMedia();
		this.state = 0;
		this.callInfo = new CallInfo();
		this.audio = null;
		this.payload = this.dtmfPayload = -1;
		this.rtpReceived = this.rtpSent = this.lastLevel = this.remotePort = this.sdpVersion = 0;
		this.rtpStartTime = 0L;
		this.lastDtmfTimestamp = -1L;
		this.sendMuted = this.p2pEstablished = false;
		this.remoteDirection = "sendrecv";
		this.remoteIp = this.lastSdpBody = this.p2pAddress = this.relayAddress = "";
		this.localP2pId = this.remoteP2pId = this.expectedP2pId = this.p2pPort = this.relayPort = 0;
		this.sessionId = this.core.random(1, 1000000000);
		synchronized (this.feed) { this.feed.clear(); this.feedPartLength = 0; }
		synchronized (this.received) { this.receivedLength = 0; }
	}
	public String serverAddress() { return this.remoteIp; }
	public int serverPort() { return this.remotePort; }

	// SDP
	/** The local RTP port; the audio endpoint is bound once per call (-1 when binding fails). */
	public int openMedia() {
		try {
			if (this.audio != null && this.audio.bound && !this.audio.stopped) return this.audio.localPort;
			this.audio = new UdpEndpoint(this);
			int port = this.audio.bind(0);
			this.core.log(port > 0 ? 4 : 2, (port > 0 ? "EVENT,line " : "ERROR,line ") + PhoneCore.intToString(this.index) + " audio port " + PhoneCore.intToString(port));
			return port;
		} catch (Throwable e) {
			this.core.logError(2, "open media", e);
			return -1;
		}
	}
	/** Offers PCMU, PCMA and telephone-event until a remote SDP is applied, then answers with the chosen ones. */
	public String localSdp(String localIp, String direction) {
		int port = Math.max(0, openMedia());
		int dtmf = this.payload < 0 ? 101 : this.dtmfPayload;
		String pts = this.payload < 0 ? "0 8" : PhoneCore.intToString(this.payload);
		StringBuilder b = new StringBuilder("c=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + PhoneCore.intToString(port) + " RTP/AVP " + pts);
		b.append(dtmf >= 0 ? " " + PhoneCore.intToString(dtmf) + "\r\n" : "\r\n");
		if (this.payload != 8) b.append("a=rtpmap:0 PCMU/8000\r\n");
		if (this.payload != 0) b.append("a=rtpmap:8 PCMA/8000\r\n");
		if (dtmf >= 0) b.append("a=rtpmap:" + PhoneCore.intToString(dtmf) + " telephone-event/8000\r\na=fmtp:" + PhoneCore.intToString(dtmf) + " 0-15\r\n");
		b.append("a=ptime:20\r\na=" + direction + "\r\n");
		String body = b.toString();
		// the version changes whenever the session description does (RFC 3264 section 8)
		if (!body.equals(this.lastSdpBody)) {
			this.lastSdpBody = body;
			this.sdpVersion++;
		}
		return "v=0\r\no=- " + PhoneCore.intToString(this.sessionId) + " " + PhoneCore.intToString(this.sdpVersion) + " IN IP4 " + localIp + "\r\ns=-\r\n" + body;
	}
	/** Takes the peer's address, port, codec, telephone-event payload and direction from its SDP. */
	public boolean applyRemoteSdp(String sdp) {
		try {
			String sessionIp = "", mediaIp = "", sessionDir = "sendrecv", mediaDir = "";
			int port = -1, chosen = -1, dtmf = -1, section = 0;
			boolean audioSeen = false;
			for (String line : sdp.split("\n")) {
				line = line.trim();
				if (line.startsWith("m=")) {
					// 1: the first audio stream, 2: any other stream
					section = !audioSeen && line.startsWith("m=audio ") ? 1 : 2;
					if (section != 1) continue;
					audioSeen = true;
					String[] f = line.substring(8).trim().split("\\s+");
					port = PhoneCore.parseIntOr(this.core.substringBefore(f[0], "/", false), -1);
					if (f.length < 3 || port > 65535 || !f[1].startsWith("RTP/AVP")) port = -1;
					for (int i = 2; i < f.length && chosen < 0; i++) {
						int pt = PhoneCore.parseIntOr(f[i], -1);
						if (pt == 0 || pt == 8) chosen = pt;
					}
				} else if (line.startsWith("c=") && section < 2) {
					String[] f = line.substring(2).trim().split("\\s+");
					String ip = f.length > 2 ? this.core.substringBefore(f[2], "/", false) : "";
					if (section == 0) sessionIp = ip; else mediaIp = ip;
				} else if (line.startsWith("a=") && section < 2) {
					String a = line.substring(2).toLowerCase();
					if (a.equals("sendrecv") || a.equals("sendonly") || a.equals("recvonly") || a.equals("inactive")) {
						if (section == 0) sessionDir = a; else mediaDir = a;
					} else if (section == 1 && a.startsWith("rtpmap:") && a.indexOf(" telephone-event/") > 0) {
						dtmf = PhoneCore.parseIntOr(this.core.substringBefore(a.substring(7), " ", false), -1);
					}
				}
			}
			String ip = mediaIp.length() > 0 ? mediaIp : sessionIp;
			if (!audioSeen || port < 0 || ip.length() < 1) {
				this.core.log(2, "WARNING,line " + PhoneCore.intToString(this.index) + " malformed remote sdp (no connection address or usable audio line)");
				return false;
			}
			if (chosen < 0) {
				this.core.log(2, "WARNING,line " + PhoneCore.intToString(this.index) + " no common codec in remote sdp");
				return false;
			}
			this.callInfo.sdp = sdp;
			this.remoteIp = ip;
			this.remotePort = port;
			this.payload = chosen;
			this.dtmfPayload = dtmf;
			this.remoteDirection = mediaDir.length() > 0 ? mediaDir : sessionDir;
			this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " remote media " + ip + ":" + PhoneCore.intToString(port) + " payload " + PhoneCore.intToString(chosen) + " dtmf " + PhoneCore.intToString(dtmf) + " " + this.remoteDirection);
			return true;
		} catch (Throwable e) {
			this.core.logException(2, "remote sdp", e);
			return false;
		}
	}

	// sending
	public void startMedia() {
		if (this.sender != null || this.audio == null) return;
		this.sending = true;
		this.sender = new Thread(this::sendLoop, "RTPsend" + PhoneCore.intToString(this.index));
		this.sender.setDaemon(true);
		this.sender.start();
		this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " media started to " + this.remoteIp + ":" + PhoneCore.intToString(this.remotePort));
	}
	/** Sends one 20 ms G.711 packet per tick, scheduled by absolute time so that it keeps real time. */
	void sendLoop() {
		byte[] packet = new byte[12 + 160];
		int ssrc = PhoneCore.rnd.nextInt(), seq = PhoneCore.rnd.nextInt(65536), timestamp = PhoneCore.rnd.nextInt();
		boolean marker = true;
		long next = System.nanoTime();
		while (this.sending) {
			try {
				byte[] pcm = nextCapturedFrame();
				String ip = this.remoteIp;
				int port = this.remotePort;
				// a peer that only sends, or is inactive, takes no audio (RFC 3264 section 6.1)
				boolean quiet = this.sendMuted || port < 1 || ip.equals("0.0.0.0") || this.remoteDirection.equals("sendonly") || this.remoteDirection.equals("inactive");
				if (!quiet) {
					packet[0] = (byte) 0x80;
					packet[1] = (byte) ((marker ? 0x80 : 0) | (this.payload & 0x7F));
					packet[2] = (byte) (seq >> 8); packet[3] = (byte) seq;
					for (int i = 0; i < 4; i++) {
						packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
						packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
					}
					for (int i = 0; i < 160; i++) {
						int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
						packet[12 + i] = (byte) (this.payload == 8 ? linearToAlaw(s) : linearToUlaw(s));
					}
					if (this.audio.sendDatagram(ip, port, packet, packet.length, this)) this.rtpSent++;
					seq = (seq + 1) & 0xFFFF;
				}
				marker = quiet;
				timestamp += 160;
				next += 20000000L;
				long wait = next - System.nanoTime();
				if (wait > 0L) Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				else if (wait < -200000000L) next = System.nanoTime();
			} catch (InterruptedException e) {
				break;
			} catch (Throwable e) {
				this.core.logError(3, "rtp send", e);
				PhoneCore.sleepMs(20L);
			}
		}
	}
	/** 320 bytes of 16 bit little-endian mono 8 kHz PCM: fed audio, else silence. */
	public byte[] nextCapturedFrame() {
		synchronized (this.feed) {
			byte[] f = this.feed.poll();
			return f != null ? f : new byte[320];
		}
	}
	/** Queues PCM to send, in 20 ms frames; at most 5 s are kept (the oldest go first). */
	public void feedPcm(byte[] pcm, int len) {
		synchronized (this.feed) {
			for (int i = 0; i < len; i++) {
				this.feedPart[this.feedPartLength++] = pcm[i];
				if (this.feedPartLength < 320) continue;
				if (this.feed.size() >= 250) this.feed.poll();
				this.feed.add(this.feedPart);
				this.feedPart = new byte[320];
				this.feedPartLength = 0;
			}
		}
	}
	public void stopMedia() {
		this.sending = false;
		Thread t = this.sender;
		this.sender = null;
		try {
			if (t != null && t != Thread.currentThread()) {
				t.interrupt();
				t.join(500);
			}
			if (this.audio != null) this.audio.shutdown();
			this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " media stopped, rtp sent " + PhoneCore.intToString(this.rtpSent) + " received " + PhoneCore.intToString(this.rtpReceived));
		} catch (Throwable e) {
			this.core.logException(3, "stop media", e);
		}
	}

	// receiving
	public void onAudioPacket(String ip, int port, byte[] data, int length) {
		try {
			if (!this.core.isRtp(data, length, true)) return;
			int offset = 12 + 4 * (data[0] & 0x0F);
			if ((data[0] & 0x10) != 0 && offset + 4 <= length) offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
			int n = length - offset - ((data[0] & 0x20) != 0 ? data[length - 1] & 0xFF : 0);
			if (n < 0) return;
			if (this.rtpStartTime == 0L) {
				this.rtpStartTime = PhoneCore.now();
				this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " first rtp from " + ip + ":" + PhoneCore.intToString(port));
			}
			this.rtpReceived++;
			int pt = data[1] & 0x7F;
			if (pt == this.dtmfPayload) {
				onDtmfPacket(data, offset, n);
				return;
			}
			if (pt != 0 && pt != 8) return;
			byte[] pcm = new byte[2 * n];
			long sum = 0L;
			for (int i = 0; i < n; i++) {
				int s = pt == 8 ? alawToLinear(data[offset + i] & 0xFF) : ulawToLinear(data[offset + i] & 0xFF);
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
				sum += Math.abs(s);
			}
			this.lastLevel = n > 0 ? (int) (sum / n) : 0;
			synchronized (this.received) {
				// a full buffer drops its oldest audio
				int drop = Math.max(0, this.receivedLength + pcm.length - this.received.length);
				if (drop > 0) {
					drop = Math.min(drop, this.receivedLength);
					System.arraycopy(this.received, drop, this.received, 0, this.receivedLength - drop);
					this.receivedLength -= drop;
				}
				int copy = Math.min(pcm.length, this.received.length - this.receivedLength);
				System.arraycopy(pcm, pcm.length - copy, this.received, this.receivedLength, copy);
				this.receivedLength += copy;
			}
		} catch (Throwable e) {
			this.core.logError(4, "rtp receive", e);
		}
	}
	/** Moves received PCM (16 bit little-endian, 8 kHz) into out; returns the bytes copied. */
	public int readReceivedPcm(byte[] out) {
		synchronized (this.received) {
			int n = Math.min(out.length, this.receivedLength) & ~1;
			System.arraycopy(this.received, 0, out, 0, n);
			System.arraycopy(this.received, n, this.received, 0, this.receivedLength - n);
			this.receivedLength -= n;
			return n;
		}
	}
	/** An RFC 4733 event: reported once, on its end bit (end packets repeat with the same timestamp). */
	void onDtmfPacket(byte[] data, int offset, int length) {
		if (length < 4 || (data[offset + 1] & 0x80) == 0) return;
		int event = data[offset] & 0xFF;
		long timestamp = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		if (event > 15 || timestamp == this.lastDtmfTimestamp) return;
		this.lastDtmfTimestamp = timestamp;
		String digit = "0123456789*#ABCD".substring(event, event + 1);
		this.core.sendCommand("DTMF," + PhoneCore.intToString(this.index) + "," + digit);
	}

	// G.711 (ITU-T): 16 bit linear samples to and from 8 bit mu-law and A-law codes
	static int linearToUlaw(int s) {
		int sign = (s >> 8) & 0x80;
		if (s < 0) s = -s;
		s = Math.min(s + 132, 32767);
		int exp = 7;
		for (int m = 0x4000; (s & m) == 0 && exp > 0; m >>= 1) exp--;
		return ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F)) & 0xFF;
	}
	static int ulawToLinear(int u) {
		u = ~u & 0xFF;
		int t = (((u & 0x0F) << 3) + 132) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 132 - t : t - 132;
	}
	static int linearToAlaw(int s) {
		int sign = 0x80;
		if (s < 0) {
			sign = 0;
			s = -s - 1;
		}
		int x = s >> 3, exp = 7;
		for (int m = 0x800; (x & m) == 0 && exp > 0; m >>= 1) exp--;
		return (sign | (exp << 4) | ((x >> (exp == 0 ? 1 : exp)) & 0x0F)) ^ 0x55;
	}
	static int alawToLinear(int a) {
		a ^= 0x55;
		int exp = (a >> 4) & 7, mant = a & 0x0F;
		int x = exp == 0 ? (mant << 4) + 8 : ((mant << 4) + 0x108) << (exp - 1);
		return (a & 0x80) != 0 ? x : -x;
	}
	public void onVideoPacket(String ip, int port, byte[] data, int length) { throw new UnsupportedOperationException("J10"); }
	public int encryptP2p(byte[] data, int length) { return this.core.encrypt(data, length, this.p2pBuffer); }
	public int decryptP2p(byte[] data, int length, byte[] out) { return this.core.decrypt(data, length, out); }
}
