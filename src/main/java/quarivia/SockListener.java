package quarivia;

import java.util.ArrayDeque;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/*
 * One call line: its state (12 to 14 are the connected states), its dialog and its media:
 * the SDP offer/answer (RFC 4566, RFC 3264), G.711 and Opus (RFC 7587) audio over RTP (RFC 3550,
 * RFC 3551), telephone-events (RFC 4733), the sound card (javax.sound.sampled), conferences of lines,
 * recordings, sound played into the call and an H264 video stream relayed to a local player.
 * Audio is 16 bit little-endian mono 8 kHz throughout; Opus runs at 8 kHz (its RTP clock stays 48 kHz).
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
	public int payload = -1, dtmfPayload = -1, rtpReceived = 0, rtpSent = 0, lastLevel = 0, micLevel = 0;
	/** muteOut sends no RTP at all, muteIn drops what is received. */
	public boolean sendMuted = false, muteIn = false, muteOut = false;
	public String remoteDirection = "sendrecv", localDirection = "sendrecv";
	/** videoWanted (set after reset, before the offer or answer) adds a video stream of payload videoPayload on the port of video. */
	public int videoPayload = 126, remoteVideoPort = 0, videoReceived = 0;
	public boolean videoWanted = false, remoteVideoOffered = false;
	public String videoCodec = "";
	public UdpEndpoint video = null;
	/** The lines of this line's conference, itself included (null: none). */
	public SockListener[] confPeers = null;
	static final String DTMF = "0123456789*#ABCD";
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
	static int opusLibrary = 0;
	boolean opus = false;
	Opus encoder = null, decoder = null;
	volatile TargetDataLine mic = null;
	volatile SourceDataLine speaker = null;
	long speechTime = 0L;
	String remoteIp = "", lastSdpBody = "", remoteVideoIp = "", recPath = "";
	int remotePort = 0, sdpVersion = 0, sessionId = 0, recMode = 0;
	java.io.RandomAccessFile rec = null;
	final StringBuilder dtmfQueue = new StringBuilder();
	volatile byte[] lastFrame = null;
	volatile long frameTime = 0L;
	long lastDtmfTimestamp = -1L;
	volatile boolean sending = false;
	Thread sender = null;
	final ArrayDeque<byte[]> feed = new ArrayDeque<byte[]>(), local = new ArrayDeque<byte[]>();
	byte[] feedPart = new byte[320];
	int feedPartLength = 0;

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
		this.videoPayload = 126;
		this.rtpReceived = this.rtpSent = this.lastLevel = this.micLevel = this.remotePort = this.sdpVersion = this.remoteVideoPort = this.videoReceived = 0;
		this.remoteVideoOffered = false;
		this.videoCodec = this.remoteVideoIp = "";
		this.lastFrame = null;
		this.rtpStartTime = 0L;
		this.lastDtmfTimestamp = -1L;
		this.sendMuted = this.muteIn = this.muteOut = this.opus = this.p2pEstablished = false;
		this.remoteDirection = this.localDirection = "sendrecv";
		this.remoteIp = this.lastSdpBody = this.p2pAddress = this.relayAddress = "";
		this.localP2pId = this.remoteP2pId = this.expectedP2pId = this.p2pPort = this.relayPort = 0;
		this.sessionId = this.core.random(1, 1000000000);
		synchronized (this.feed) { this.feed.clear(); this.feedPartLength = 0; }
		synchronized (this.local) { this.local.clear(); }
		synchronized (this.dtmfQueue) { this.dtmfQueue.setLength(0); }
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
			// the public address of the RTP port, asked only of a reflector that parameter stunserver names
			if (port > 0 && this.core.stunServer.length() > 0) this.audio.sendStunRequest();
			return port;
		} catch (Throwable e) {
			this.core.logError(2, "open media", e);
			return -1;
		}
	}
	/** Offers Opus (when usable), PCMU, PCMA and telephone-event until a remote SDP is applied, then answers with the chosen ones. */
	public String localSdp(String localIp, String direction) {
		int port = Math.max(0, openMedia());
		boolean offer = this.payload < 0;
		int dtmf = offer ? 101 : this.dtmfPayload, opusPt = offer ? (opusUsable() ? 111 : -1) : this.opus ? this.payload : -1;
		String pts = offer ? (opusPt > 0 ? "111 0 8" : "0 8") : PhoneCore.intToString(this.payload);
		this.localDirection = direction;
		StringBuilder b = new StringBuilder("c=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + PhoneCore.intToString(port) + " RTP/AVP " + pts);
		b.append(dtmf >= 0 ? " " + PhoneCore.intToString(dtmf) + "\r\n" : "\r\n");
		if (opusPt >= 0) b.append("a=rtpmap:" + PhoneCore.intToString(opusPt) + " opus/48000/2\r\n");
		if (offer || this.payload == 0) b.append("a=rtpmap:0 PCMU/8000\r\n");
		if (offer || this.payload == 8) b.append("a=rtpmap:8 PCMA/8000\r\n");
		if (dtmf >= 0) b.append("a=rtpmap:" + PhoneCore.intToString(dtmf) + " telephone-event/8000\r\na=fmtp:" + PhoneCore.intToString(dtmf) + " 0-15\r\n");
		b.append("a=ptime:20\r\na=" + direction + "\r\n");
		// video when wanted (in an answer: and offered); a video stream offered and not taken is refused with port 0 (RFC 3264 section 6)
		if (offer ? this.videoWanted : this.remoteVideoOffered) {
			boolean on = this.videoWanted && (offer || this.remoteVideoPort > 0);
			String pt = PhoneCore.intToString(this.videoPayload);
			b.append("m=video " + PhoneCore.intToString(on ? openVideo() : 0) + " RTP/AVP " + pt + "\r\n");
			if (on) b.append("a=rtpmap:" + pt + " " + (offer || this.videoCodec.length() < 1 ? "H264" : this.videoCodec) + "/90000\r\na=" + direction + "\r\n");
		}
		String body = b.toString();
		// the version changes whenever the session description does (RFC 3264 section 8)
		if (!body.equals(this.lastSdpBody)) {
			this.lastSdpBody = body;
			this.sdpVersion++;
		}
		return "v=0\r\no=- " + PhoneCore.intToString(this.sessionId) + " " + PhoneCore.intToString(this.sdpVersion) + " IN IP4 " + localIp + "\r\ns=-\r\n" + body;
	}
	/** The local video port, bound when first needed (0 when binding fails); the port after it is left to the video player. */
	int openVideo() {
		try {
			if (this.video == null) {
				UdpEndpoint v = new UdpEndpoint(this);
				v.mode = UdpEndpoint.MODE_VIDEO;
				int port = v.bind(0);
				this.video = v;
				UdpEndpoint.nextPort = Math.max(UdpEndpoint.nextPort, port + 4);
				this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " video port " + PhoneCore.intToString(port));
			}
			return Math.max(0, this.video.localPort);
		} catch (Throwable e) {
			this.core.logError(2, "open video", e);
			return 0;
		}
	}
	/** Takes the peer's address, port, codec (Opus first, then the first of PCMU and PCMA), telephone-event payload and direction from its SDP, and its video stream. */
	public boolean applyRemoteSdp(String sdp) {
		try {
			String sessionIp = "", mediaIp = "", videoIp = "", codec = "", sessionDir = "sendrecv", mediaDir = "", formats = " ";
			int port = -1, chosen = -1, dtmf = -1, opusPt = -1, section = 0, videoPort = 0, videoPt = -1;
			boolean audioSeen = false, videoSeen = false;
			for (String line : sdp.split("\n")) {
				line = line.trim();
				if (line.startsWith("m=")) {
					// 1: the first audio stream, 3: the first video stream, 2: any other stream
					section = !audioSeen && line.startsWith("m=audio ") ? 1 : !videoSeen && line.startsWith("m=video ") ? 3 : 2;
					if (section == 2) continue;
					String[] f = line.substring(8).trim().split("\\s+");
					int p = PhoneCore.parseIntOr(this.core.substringBefore(f[0], "/", false), -1);
					if (section == 3) {
						videoSeen = true;
						videoPort = Math.max(0, p);
						videoPt = f.length > 2 ? PhoneCore.parseIntOr(f[2], -1) : -1;
						continue;
					}
					audioSeen = true;
					port = p;
					if (f.length < 3 || port > 65535 || !f[1].startsWith("RTP/AVP")) port = -1;
					for (int i = 2; i < f.length; i++) {
						int pt = PhoneCore.parseIntOr(f[i], -1);
						if (chosen < 0 && (pt == 0 || pt == 8)) chosen = pt;
						formats += f[i] + " ";
					}
				} else if (line.startsWith("c=") && section != 2) {
					String[] f = line.substring(2).trim().split("\\s+");
					String ip = f.length > 2 ? this.core.substringBefore(f[2], "/", false) : "";
					if (section == 0) sessionIp = ip; else if (section == 1) mediaIp = ip; else videoIp = ip;
				} else if (section == 3 && line.startsWith("a=rtpmap:" + PhoneCore.intToString(videoPt) + " ")) {
					codec = this.core.substringBefore(line.substring(line.indexOf(' ') + 1), "/", false).trim();
				} else if (line.startsWith("a=") && section < 2) {
					String a = line.substring(2).toLowerCase();
					if (a.equals("sendrecv") || a.equals("sendonly") || a.equals("recvonly") || a.equals("inactive")) {
						if (section == 0) sessionDir = a; else mediaDir = a;
					} else if (section == 1 && a.startsWith("rtpmap:") && a.indexOf(" telephone-event/") > 0) {
						dtmf = PhoneCore.parseIntOr(this.core.substringBefore(a.substring(7), " ", false), -1);
					} else if (section == 1 && a.startsWith("rtpmap:") && a.indexOf(" opus/48000") > 0) {
						opusPt = PhoneCore.parseIntOr(this.core.substringBefore(a.substring(7), " ", false), -1);
					}
				}
			}
			String ip = mediaIp.length() > 0 ? mediaIp : sessionIp;
			boolean useOpus = opusPt >= 0 && formats.indexOf(" " + PhoneCore.intToString(opusPt) + " ") >= 0 && opusUsable();
			if (useOpus) chosen = opusPt;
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
			this.opus = useOpus;
			this.dtmfPayload = dtmf;
			this.remoteDirection = mediaDir.length() > 0 ? mediaDir : sessionDir;
			this.remoteVideoOffered = videoSeen;
			this.remoteVideoPort = videoPort;
			this.remoteVideoIp = videoIp.length() > 0 ? videoIp : ip;
			this.videoCodec = codec;
			if (videoPt >= 0) this.videoPayload = videoPt;
			this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " remote media " + ip + ":" + PhoneCore.intToString(port) + " " + codecName() + " payload " + PhoneCore.intToString(chosen) + " dtmf " + PhoneCore.intToString(dtmf) + " " + this.remoteDirection + (videoSeen ? " video " + this.remoteVideoIp + ":" + PhoneCore.intToString(videoPort) + " " + codec : ""));
			openOpus();
			return true;
		} catch (Throwable e) {
			this.core.logException(2, "remote sdp", e);
			return false;
		}
	}
	public String codecName() { return this.opus ? "opus" : this.payload == 8 ? "PCMA" : "PCMU"; }

	// Opus
	/** Whether Opus is offered and taken: parameter opus is not 0 and its library loaded (tried once, up to 3 s). */
	boolean opusUsable() {
		if (this.core.getParameter("opus", "1").equals("0") || this.core.initFailed) return false;
		synchronized (SockListener.class) {
			if (opusLibrary == 0) {
				Opus o = newOpus(true);
				byte[] out = new byte[Opus.MAX_PACKET_SIZE];
				for (int i = 0; i < 300 && opusLibrary == 0 && !this.core.initFailed; i++) {
					if (o.encodeFrame(new byte[320], 320, out) > 0) opusLibrary = 1;
					else PhoneCore.sleepMs(10L);
				}
				o.destroy();
				opusLibrary = opusLibrary > 0 ? 1 : -1;
				this.core.log(opusLibrary > 0 ? 4 : 2, opusLibrary > 0 ? "EVENT,opus available" : "WARNING,opus not available");
			}
			return opusLibrary > 0;
		}
	}
	/** An 8 kHz encoder or decoder; its thread loads the library and makes it ready (encodeFrame and decodeFrame give 0 until then). */
	Opus newOpus(boolean encoder) {
		Opus o = new Opus();
		o.setDaemon(true);
		o.preInit(this.core, encoder, -109);
		return o;
	}
	/** The codecs of a call that sends Opus, made when media starts or a new offer switches to Opus. */
	synchronized void openOpus() {
		if (!this.opus || !this.sending || this.encoder != null) return;
		this.encoder = newOpus(true);
		this.decoder = newOpus(false);
	}

	// sound card
	static DataLine.Info lineInfo(int type) { return new DataLine.Info(type == 0 ? TargetDataLine.class : SourceDataLine.class, FORMAT); }
	/** Names of the mixers with a capture (type 0) or playout (type 1) line for 8 kHz mono PCM, one a line. */
	public static String audioDevices(int type) {
		StringBuilder b = new StringBuilder();
		try {
			for (Mixer.Info m : AudioSystem.getMixerInfo()) if (AudioSystem.getMixer(m).isLineSupported(lineInfo(type))) b.append(b.length() > 0 ? "\n" : "").append(m.getName());
		} catch (Throwable e) {
			if (PhoneCore.getInstance() != null) PhoneCore.getInstance().logException(3, "audio devices", e);
		}
		return b.toString();
	}
	/** Whether the device exists; "" asks for any (the default). */
	public static boolean hasAudioDevice(int type, String name) {
		String d = audioDevices(type);
		return name.length() < 1 ? d.length() > 0 : ("\n" + d + "\n").indexOf("\n" + name + "\n") >= 0;
	}
	/** Opens and starts the line of parameter audioinput (type 0) or audiooutput (1) with a 400 ms buffer; "" the default; null when none. */
	DataLine openLine(int type) {
		String name = this.core.getParameter(type == 0 ? "audioinput" : "audiooutput", "");
		try {
			DataLine l = null;
			for (Mixer.Info m : AudioSystem.getMixerInfo()) {
				if (l == null && name.length() > 0 && m.getName().equals(name) && AudioSystem.getMixer(m).isLineSupported(lineInfo(type))) l = (DataLine) AudioSystem.getMixer(m).getLine(lineInfo(type));
			}
			if (l == null) l = (DataLine) AudioSystem.getLine(lineInfo(type));
			if (type == 0) ((TargetDataLine) l).open(FORMAT, 6400); else ((SourceDataLine) l).open(FORMAT, 6400);
			l.start();
			this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " audio " + (type == 0 ? "input " : "output ") + name);
			return l;
		} catch (Throwable e) {
			this.core.logException(2, "line " + PhoneCore.intToString(this.index) + " no audio " + (type == 0 ? "input " : "output ") + name, e);
			return null;
		}
	}
	void openDevices() {
		this.mic = (TargetDataLine) openLine(0);
		SourceDataLine s = (SourceDataLine) openLine(1);
		// 60 ms of silence ahead absorb the jitter of arriving packets
		if (s != null) s.write(new byte[960], 0, 960);
		this.speaker = s;
		if (!this.sending) closeDevices();
	}
	void closeDevices() {
		TargetDataLine m = this.mic;
		SourceDataLine s = this.speaker;
		this.mic = null;
		this.speaker = null;
		if (m != null) m.close();
		if (s != null) s.close();
	}
	/** Scales 16 bit little-endian PCM by percent (0 silences); returns its mean absolute amplitude. */
	static int scale(byte[] pcm, int len, int percent) {
		long sum = 0L;
		for (int i = 0; i + 1 < len; i += 2) {
			int s = Math.max(-32768, Math.min(32767, (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * percent / 100));
			pcm[i] = (byte) s;
			pcm[i + 1] = (byte) (s >> 8);
			sum += Math.abs(s);
		}
		return len > 1 ? (int) (sum / (len / 2)) : 0;
	}
	/** A captured level above 300 within the last 300 ms. */
	public boolean isSpeaking() { return PhoneCore.now() - this.speechTime < 300L; }

	// sending
	public void startMedia() {
		if (this.sender != null || this.audio == null) return;
		this.sending = true;
		openOpus();
		this.sender = new Thread(this::sendLoop, "RTPsend" + PhoneCore.intToString(this.index));
		this.sender.setDaemon(true);
		this.sender.start();
		this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " media started to " + this.remoteIp + ":" + PhoneCore.intToString(this.remotePort));
	}
	/** Sends one 20 ms G.711, Opus or telephone-event packet per tick, scheduled by absolute time so that it keeps real time. */
	void sendLoop() {
		openDevices();
		byte[] packet = new byte[12 + Opus.MAX_PACKET_SIZE], out = new byte[Opus.MAX_PACKET_SIZE];
		int ssrc = PhoneCore.rnd.nextInt(), seq = PhoneCore.rnd.nextInt(65536), timestamp = PhoneCore.rnd.nextInt(), step = 0, event = 0, eventTime = 0;
		boolean marker = true;
		long next = System.nanoTime();
		while (this.sending) {
			try {
				byte[] pcm = nextCapturedFrame();
				this.micLevel = scale(pcm, 320, 100);
				if (this.micLevel > 300) this.speechTime = PhoneCore.now();
				// in a conference the parties of the other lines are heard too
				SockListener[] c = this.confPeers;
				if (c != null) for (SockListener o : c) if (o != this) mix(pcm, o.recentFrame());
				// local sound plays here while no audio arrives
				if (PhoneCore.now() - this.frameTime > 60L) play(null);
				String ip = this.remoteIp;
				int port = this.remotePort, pt = this.payload, ts = timestamp, n;
				Opus e = this.encoder;
				// a peer that only sends, or is inactive, takes no audio, nor do we send when we only receive (RFC 3264 section 6.1)
				boolean quiet = this.muteOut || port < 1 || ip.equals("0.0.0.0") || !this.remoteDirection.matches("sendrecv|recvonly") || !this.localDirection.matches("sendrecv|sendonly");
				if (step == 0) synchronized (this.dtmfQueue) {
					if (this.dtmfQueue.length() > 0) {
						event = DTMF.indexOf(this.dtmfQueue.charAt(0));
						this.dtmfQueue.deleteCharAt(0);
						eventTime = timestamp;
						step = 1;
					}
				}
				if (step > 0 && step < 9) {
					// RFC 4733: 5 updates of the event with its growing duration (its timestamp stays), 3 end packets, then 60 ms of audio
					int d = Math.min(step, 5) * 160;
					packet[12] = (byte) event;
					packet[13] = (byte) (step > 5 ? 0x8A : 10);
					packet[14] = (byte) (d >> 8); packet[15] = (byte) d;
					pt = this.dtmfPayload;
					ts = eventTime;
					n = quiet ? 0 : 4;
				} else {
					n = quiet || this.sendMuted ? 0 : !this.opus ? 160 : e != null ? e.encodeFrame(pcm, 320, out) : 0;
					if (this.opus && n > 0) System.arraycopy(out, 0, packet, 12, n);
					else for (int i = 0; i < n; i++) {
						int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
						packet[12 + i] = (byte) (this.payload == 8 ? linearToAlaw(s) : linearToUlaw(s));
					}
				}
				if (n > 0) {
					packet[0] = (byte) 0x80;
					packet[1] = (byte) ((marker || step == 1 ? 0x80 : 0) | (pt & 0x7F));
					packet[2] = (byte) (seq >> 8); packet[3] = (byte) seq;
					for (int i = 0; i < 4; i++) {
						packet[4 + i] = (byte) (ts >> (24 - 8 * i));
						packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
					}
					if (this.audio.sendDatagram(ip, port, packet, 12 + n, this)) this.rtpSent++;
					seq = (seq + 1) & 0xFFFF;
				}
				marker = n < 1;
				if (step > 0) step = (step + 1) % 12;
				record(pcm);
				timestamp += this.opus ? 960 : 160;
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
	/** 320 bytes of 16 bit little-endian mono 8 kHz PCM: fed audio, else the microphone's (scaled by parameter volumein), else silence. */
	public byte[] nextCapturedFrame() {
		byte[] f, m = null;
		TargetDataLine t = this.mic;
		if (t != null) {
			m = new byte[320];
			// more than 100 ms waiting (a device clock faster than ours) are skipped; read waits for one frame
			while (t.available() >= 1920) t.read(m, 0, 320);
			if (t.read(m, 0, 320) < 320) m = null;
			else scale(m, 320, this.core.getIntParameter("volumein", 100));
		}
		synchronized (this.feed) { f = this.feed.poll(); }
		return f != null ? f : m != null ? m : new byte[320];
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
	/** Queues RFC 4733 events for the keys 0-9 * # A-D (others are skipped); false without media or a telephone-event payload of the peer. */
	public boolean sendDtmf(String keys) {
		if (this.sender == null || this.dtmfPayload < 0) return false;
		synchronized (this.dtmfQueue) {
			for (char k : keys.toUpperCase().toCharArray()) if (DTMF.indexOf(k) >= 0) this.dtmfQueue.append(k);
		}
		return true;
	}
	/** Adds b into a, both 16 bit little-endian PCM, clipped; returns a. */
	static byte[] mix(byte[] a, byte[] b) {
		for (int i = 0; b != null && i + 1 < Math.min(a.length, b.length); i += 2) {
			int s = Math.max(-32768, Math.min(32767, (short) ((a[i] & 0xFF) | (a[i + 1] << 8)) + (short) ((b[i] & 0xFF) | (b[i + 1] << 8))));
			a[i] = (byte) s;
			a[i + 1] = (byte) (s >> 8);
		}
		return a;
	}
	/** The last decoded frame received, when it came within 60 ms. */
	byte[] recentFrame() { return PhoneCore.now() - this.frameTime < 60L ? this.lastFrame : null; }
	/** Each party of the lines (in calls) hears the parties of the others: they are mixed into what each line sends. */
	public static synchronized void conference(SockListener[] lines) {
		for (SockListener l : lines) l.leaveConference();
		for (SockListener l : lines) l.confPeers = lines.clone();
	}
	public void leaveConference() {
		synchronized (SockListener.class) {
			SockListener[] c = this.confPeers, rest = c == null ? new SockListener[0] : java.util.Arrays.stream(c).filter(l -> l != this).toArray(SockListener[]::new);
			this.confPeers = null;
			for (SockListener l : rest) l.confPeers = rest.length > 1 ? rest : null;
		}
	}

	// recording
	/** A WAV header (RIFF, PCM 16 bit mono 8 kHz) for n bytes of samples. */
	static byte[] wavHeader(int n) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put(PhoneCore.toBytes("RIFF")).putInt(36 + n).put(PhoneCore.toBytes("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put(PhoneCore.toBytes("data")).putInt(n);
		return b.array();
	}
	/** Records the call into a WAV file (a path relative to workdir): mode 0 both directions mixed, 1 received only, 2 sent only; false without a call. */
	public synchronized boolean startRecording(String path, int mode) {
		if (this.sender == null) return false;
		stopRecording();
		try {
			String p = this.core.expand(path);
			java.io.RandomAccessFile r = new java.io.RandomAccessFile(p, "rw");
			r.setLength(0L);
			r.write(wavHeader(0));
			this.recPath = p;
			this.recMode = mode;
			this.rec = r;
			this.core.log(4, "EVENT,line " + PhoneCore.intToString(this.index) + " recording " + this.recPath);
			return true;
		} catch (Throwable e) {
			this.core.logException(2, "line " + PhoneCore.intToString(this.index) + " record " + path, e);
			return false;
		}
	}
	/** One 20 ms frame of the recording: what is sent, what is received, or both. */
	synchronized void record(byte[] pcm) throws java.io.IOException {
		if (this.rec != null) this.rec.write(this.recMode == 2 ? pcm : mix(this.recMode == 1 ? new byte[320] : pcm, recentFrame()), 0, 320);
	}
	/** Closes the recording with its sizes in the header; its path, "" when none. */
	public synchronized String stopRecording() {
		java.io.RandomAccessFile r = this.rec;
		String path = this.recPath;
		this.rec = null;
		this.recPath = "";
		if (r == null) return "";
		try {
			r.seek(0L);
			r.write(wavHeader((int) r.length() - 44));
			r.close();
		} catch (Throwable e) {
			this.core.logException(2, "line " + PhoneCore.intToString(this.index) + " record close", e);
		}
		return path;
	}

	// sound into the call
	/** A sound file (WAV, AU, AIFF), converted to 8 kHz 16 bit mono, sent in place of the microphone (toPeer) or played locally; false without a call or a readable file. */
	public boolean playWav(String path, boolean toPeer) {
		try {
			return this.sender != null && streamPcm(AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(new java.io.File(this.core.expand(path)))), toPeer);
		} catch (Throwable e) {
			this.core.logException(3, "line " + PhoneCore.intToString(this.index) + " play " + path, e);
			return false;
		}
	}
	/** Raw 16 bit little-endian 8 kHz mono PCM, read by a thread in 20 ms frames until its end or the end of the call; sent or played as playWav. */
	public boolean streamPcm(java.io.InputStream in, boolean toPeer) {
		Thread s = this.sender;
		if (s == null || in == null) return false;
		ArrayDeque<byte[]> q = toPeer ? this.feed : this.local;
		Thread t = new Thread(() -> {
			try (in) {
				for (byte[] f = new byte[320]; this.sender == s && in.readNBytes(f, 0, 320) > 0; f = new byte[320]) {
					// at most 100 ms ahead
					while (this.sender == s && queued(q) > 5) PhoneCore.sleepMs(10L);
					synchronized (q) { q.add(f); }
				}
			} catch (Throwable e) {
				this.core.logException(3, "line " + PhoneCore.intToString(this.index) + " sound stream", e);
			}
		}, "PCMstream" + PhoneCore.intToString(this.index));
		t.setDaemon(true);
		t.start();
		return true;
	}
	static int queued(ArrayDeque<byte[]> q) {
		synchronized (q) { return q.size(); }
	}
	public void stopMedia() {
		this.sending = false;
		Thread t = this.sender;
		this.sender = null;
		try {
			leaveConference();
			if (t != null && t != Thread.currentThread()) {
				t.interrupt();
				t.join(500);
			}
			stopRecording();
			stopVideo();
			closeDevices();
			Opus e = this.encoder, d = this.decoder;
			this.encoder = this.decoder = null;
			if (e != null) e.destroy();
			if (d != null) synchronized (d) { d.destroy(); }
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
			Opus d = this.decoder;
			byte[] pcm;
			if (this.opus && pt == this.payload && d != null) {
				byte[] in = new byte[n], dec = new byte[3840];
				System.arraycopy(data, offset, in, 0, n);
				synchronized (d) { n = d.decodeFrame(in, n, dec, 0); }
				pcm = java.util.Arrays.copyOf(dec, n);
			} else if (pt == 0 || pt == 8) {
				pcm = new byte[2 * n];
				for (int i = 0; i < n; i++) {
					int s = pt == 8 ? alawToLinear(data[offset + i] & 0xFF) : ulawToLinear(data[offset + i] & 0xFF);
					pcm[2 * i] = (byte) s;
					pcm[2 * i + 1] = (byte) (s >> 8);
				}
			} else return;
			this.lastLevel = scale(pcm, pcm.length, 100);
			if (this.muteIn || pcm.length < 2) return;
			this.lastFrame = pcm.clone();
			this.frameTime = PhoneCore.now();
			scale(pcm, pcm.length, this.core.getIntParameter("volumeout", 100));
			play(pcm);
		} catch (Throwable e) {
			this.core.logError(4, "rtp receive", e);
		}
	}
	/** Plays received PCM (null: none) with the next frame of local sound mixed in. */
	void play(byte[] pcm) {
		byte[] l;
		synchronized (this.local) { l = this.local.poll(); }
		pcm = pcm == null ? l : mix(pcm, l);
		if (pcm == null) return;
		SourceDataLine s = this.speaker;
		if (s != null) s.write(pcm, 0, Math.min(pcm.length, s.available()) & ~1);
	}
	/** An RFC 4733 event: reported once, on its end bit (end packets repeat with the same timestamp). */
	void onDtmfPacket(byte[] data, int offset, int length) {
		if (length < 4 || (data[offset + 1] & 0x80) == 0) return;
		int event = data[offset] & 0xFF;
		long timestamp = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		if (event > 15 || timestamp == this.lastDtmfTimestamp) return;
		this.lastDtmfTimestamp = timestamp;
		String digit = DTMF.substring(event, event + 1);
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

	// video: RTP sent by the application, received RTP relayed unchanged to a local player
	/** The player's address: parameter videoplayback, else the port after the local video port; "" without video. */
	public String videoPlayback() {
		UdpEndpoint v = this.video;
		return v == null ? "" : this.core.getParameter("videoplayback", "127.0.0.1:" + PhoneCore.intToString(v.localPort + 2));
	}
	public boolean sendVideoRtp(byte[] rtp, int len) {
		UdpEndpoint v = this.video;
		return v != null && this.remoteVideoPort > 0 && v.sendDatagram(this.remoteVideoIp, this.remoteVideoPort, rtp, len, this);
	}
	public void onVideoPacket(String ip, int port, byte[] data, int length) {
		this.videoReceived++;
		String a = videoPlayback();
		UdpEndpoint v = this.video;
		if (v != null) v.sendDatagram(this.core.substringBefore(a, ":", false), PhoneCore.parseIntOr(a.substring(a.lastIndexOf(':') + 1), 0), data, length, null);
	}
	public void stopVideo() {
		UdpEndpoint v = this.video;
		this.video = null;
		this.videoWanted = false;
		if (v != null) v.shutdown();
	}
	public int encryptP2p(byte[] data, int length) { return this.core.encrypt(data, length, this.p2pBuffer); }
	public int decryptP2p(byte[] data, int length, byte[] out) { return this.core.decrypt(data, length, out); }
}
