package quarivia;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/*
 * Turns the API calls of SipStack into work for the SignalingSession (the SIP user agent and main
 * thread) and the call lines.
 */
public class Engine {
	public static final String VERSION = "1.0.0";
	/** Status texts by id: ids 0 to 5 are the stack's own, 6 and up a call line's (12 to 14 connected). */
	static final String[] STATUS = { "Not started", "Started", "Registering", "Registered", "Registration failed", "Stopped",
			"Calling", "Dialing", "Ringing", "Incoming", "Accepting", "Early media", "Speaking", "On hold", "Transferring",
			"Hangup", "Finished", "Rejected", "Failed" };
	public PhoneCore common = null;
	public SignalingSession mainthread = null;
	int status = 0;
	int connectedCalls = 0;
	boolean ratingAsked = false;
	boolean unregisterOnStop = true;

	String settingsFile() {
		return this.common.workdir() + File.separator + "quarivia.cfg";
	}

	// lifecycle
	public synchronized boolean API_Start() {
		if (this.mainthread != null && this.mainthread.isAlive()) return true;
		loadSettings();
		this.common.shuttingDown = false;
		this.common.startTime = PhoneCore.now();
		this.mainthread = new SignalingSession(this);
		if (!this.mainthread.open(this.common.getIntParameter("localport", 5070))) {
			this.mainthread = null;
			throw new IllegalStateException("sip port not bound");
		}
		this.mainthread.start();
		setStatus(1);
		this.common.log(3, "EVENT,started " + VERSION + " on sip port " + PhoneCore.intToString(this.mainthread.endpoint.localPort));
		return true;
	}
	public boolean API_StartStack() {
		try {
			return API_Start();
		} catch (IllegalStateException e) {
			this.common.logError(1, "start", e);
			return false;
		}
	}
	/** flush writes the settings to the work directory before stopping. */
	public synchronized void API_Stop(boolean flush) {
		if (flush) SaveSettings();
		if (this.mainthread == null) return;
		this.mainthread.shutdown(this.unregisterOnStop);
		try {
			if (this.mainthread != Thread.currentThread()) this.mainthread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		setStatus(5);
	}
	public void API_Exit() {
		this.common.shuttingDown = true;
		API_Stop(PhoneCore.defaultStopFlag);
	}
	/** Exit that also drops the events and logs nobody polled. */
	public void API_ExitEx() {
		API_Exit();
		this.common.reset();
	}
	public void API_WaitFor() {
		SignalingSession t = this.mainthread;
		try {
			if (t != null && t != Thread.currentThread()) t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	public boolean API_ReStart() {
		API_Stop(false);
		return API_StartStack();
	}
	void setStatus(int s) {
		if (this.status == s) return;
		this.status = s;
		this.common.sendCommand("STATUS,-1," + PhoneCore.intToString(s) + "," + STATUS[s]);
	}
	int lineState(int line) {
		if (line < 0 || this.mainthread == null) return this.status;
		SockListener l = this.mainthread.line(line);
		return l == null ? -1 : l.state;
	}
	public String API_GetVersion() { return VERSION; }
	public String API_GetStatus(int line) { return API_GetLineStatusText(lineState(line)); }
	public int API_GetStatusId(int line) { return lineState(line); }
	/** The status of a line; a non-zero format puts the id before the text. */
	public String API_GetStatus(int line, int format) {
		int s = lineState(line);
		return format == 0 ? API_GetLineStatusText(s) : PhoneCore.intToString(s) + "," + API_GetLineStatusText(s);
	}
	public String API_GetLineStatusText(int status) {
		return status >= 0 && status < STATUS.length ? STATUS[status] : "Unknown";
	}
	public boolean API_Test() {
		return this.mainthread != null && this.mainthread.isAlive() && this.mainthread.endpoint.bound;
	}
	public String API_TestEcho(String echo) {
		return API_Test() ? echo : "Not started";
	}
	public boolean API_IsOnline() {
		return API_Test() && this.common.networkUnreachable == 0 && !this.common.accessDenied;
	}
	/** 0: nothing to do, 1: the network or the start failed, 2: the registration failed. */
	public int API_ShouldReset() {
		if (!API_Test() || this.common.networkUnreachable > 0) return 1;
		return this.status == 4 ? 2 : 0;
	}
	public boolean API_ShouldResetBeforeCall() {
		return API_ShouldReset() != 0;
	}
	/** Asks once for a rating after "ratingcalls" (5) connected calls. */
	public boolean API_NeedRatingRequest() {
		if (this.ratingAsked || this.connectedCalls < this.common.getIntParameter("ratingcalls", 5)) return false;
		this.ratingAsked = true;
		return true;
	}

	// settings
	void loadSettings() {
		try {
			File f = new File(settingsFile());
			if (!f.isFile()) return;
			for (String line : Files.readAllLines(f.toPath())) {
				int eq = line.indexOf('=');
				if (eq > 0 && this.common.getParameter(line.substring(0, eq), null) == null) API_SetParameter(line.substring(0, eq), line.substring(eq + 1).replace("\\n", "\n"));
			}
		} catch (Throwable e) {
			this.common.logError(2, "load settings", e);
		}
	}
	public boolean SaveSettings() {
		try {
			StringBuilder b = new StringBuilder();
			synchronized (this.common.settings) {
				for (java.util.Map.Entry<String, String> e : this.common.settings.entrySet()) {
					if (!e.getKey().equals("workdir")) b.append(e.getKey()).append('=').append(e.getValue().replace("\n", "\\n")).append('\n');
				}
			}
			Files.writeString(new File(settingsFile()).toPath(), b.toString());
			return true;
		} catch (Throwable e) {
			this.common.logError(2, "save settings", e);
			return false;
		}
	}
	public boolean API_SetParameter(String name, String value) {
		if (this.common == null || name == null || value == null || name.trim().length() < 1) return false;
		String key = name.trim().toLowerCase();
		synchronized (this.common.settings) {
			this.common.settings.put(key, value.trim());
		}
		applyParameter(key, value.trim());
		return true;
	}
	void applyParameter(String key, String v) {
		PhoneCore c = this.common;
		int i = PhoneCore.parseIntOr(v, 0);
		if (key.equals("loglevel")) { c.logLevel = i; c.applyLogLevel(); }
		else if (key.equals("logcollect")) c.logCollect = i;
		else if (key.equals("fcmgateway")) PhoneCore.fcmGateway = v;
		else if (key.equals("fcmclientid")) PhoneCore.fcmClientId = v;
		else if (key.equals("packagename")) PhoneCore.packageName = v;
		else if (key.equals("useragent")) c.userAgent = v;
		else if (key.equals("domain")) c.domain = v;
		else if (key.equals("encryptionkey")) { c.encryptionKey = v.length() > 0 ? PhoneCore.toBytes(v) : null; c.encryptionEnabled = v.length() > 8; }
		else if (key.equals("stunserver")) c.stunServer = v;
		else if (key.equals("opuswebsource")) c.opusWebSource = i;
		else if (key.equals("blacklist") && !v.equals(API_GetBlacklist())) API_SetBlacklist(v);
		else if (key.equals("keepaliveinterval")) c.keepAliveInterval = i * 1000L;
	}
	/** Several name=value lines; empty lines are skipped, a line without a name or '=' makes the call fail. */
	public boolean API_SetParameters(String data) {
		if (data == null || data.trim().length() < 1) return false;
		boolean ok = true;
		for (String line : data.split("\r?\n")) {
			if (line.trim().length() < 1) continue;
			int eq = line.indexOf('=');
			if (eq < 1 || !API_SetParameter(line.substring(0, eq), line.substring(eq + 1))) {
				this.common.log(2, "WARNING,malformed parameter line " + line);
				ok = false;
			}
		}
		return ok;
	}
	public String API_GetParameter(String name) {
		return this.common.getParameter(name, "");
	}
	/** Removes the saved settings and all but the work directory; 1 also removes the contacts. */
	public boolean API_DelSettings(int includingPhone) {
		synchronized (this.common.settings) {
			String w = this.common.settings.get("workdir");
			this.common.settings.clear();
			if (w != null) this.common.settings.put("workdir", w);
		}
		if (includingPhone > 0) API_SetContacts("");
		return this.common.deleteFile(settingsFile()) || !new File(settingsFile()).exists();
	}
	public String API_GetConfigHash() {
		synchronized (this.common.settings) {
			return PhoneCore.md5Hex(this.common.settings.toString());
		}
	}
	public boolean API_SetCredentials(String user, String password, String domain) {
		return API_SetCredentials(user, password, domain, "", "");
	}
	/** domainSub is the realm when it differs from the server; proxy is where requests are sent. */
	public boolean API_SetCredentials(String user, String password, String domain, String domainSub, String proxy) {
		if (user == null || user.length() < 1 || domain == null || domain.length() < 1) return false;
		API_SetParameter("username", user);
		API_SetParameter("password", password == null ? "" : password);
		API_SetParameter("serveraddress", domain);
		API_SetParameter("realm", domainSub == null ? "" : domainSub);
		API_SetParameter("proxyaddress", proxy == null ? "" : proxy);
		return true;
	}
	/** ha1 is MD5(user:realm:password), used in place of the password. */
	public boolean API_SetCredentialsMD5(String user, String authUser, String domain, String ha1) {
		if (!API_SetCredentials(user, "", domain)) return false;
		API_SetParameter("authusername", authUser == null ? "" : authUser);
		return API_SetParameter("passwordmd5", ha1 == null ? "" : ha1);
	}
	/** True when the stored credentials are complete. */
	public boolean API_SetCredentials() {
		return this.common.getParameter("username", "").length() > 0 && this.common.getParameter("serveraddress", "").length() > 0;
	}
	public boolean API_ClearCredentials() {
		synchronized (this.common.settings) {
			for (String k : new String[] { "username", "password", "passwordmd5", "authusername", "realm" }) this.common.settings.remove(k);
		}
		return true;
	}
	public boolean API_CredentialsChanged(String user, String password) {
		return !this.common.getParameter("username", "").equals(user) || !this.common.getParameter("password", "").equals(password);
	}
	/** A new network name is kept; a change while running re-registers on the new network. */
	public boolean API_SetSSID(String ssid) {
		boolean changed = !this.common.getParameter("ssid", "").equals(ssid);
		API_SetParameter("ssid", ssid);
		if (changed && this.mainthread != null && this.mainthread.registered) this.mainthread.sendMessage(34, null, -1, "", "");
		return changed;
	}
	/** Another user takes over this device: the old credentials and contacts go. */
	public boolean API_NewUser(String uid) {
		if (uid == null || uid.length() < 1) return false;
		API_ClearCredentials();
		API_SetContacts("");
		return API_SetParameter("username", uid);
	}
	public String API_GetWorkdir() { return this.common.workdir(); }
	public String API_GetAltWorkdir() { return this.common.getParameter("altworkdir", System.getProperty("java.io.tmpdir")); }
	public String API_GetBindir() {
		try {
			File f = new File(Engine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return f.isFile() ? f.getParent() : f.getPath();
		} catch (Throwable e) {
			return "";
		}
	}

	// events and logs
	public String API_Poll() { return this.common.pollEvent(0); }
	/** Waits for the next event while the stack runs. */
	public String API_PollSync() {
		while (true) {
			String e = this.common.pollEvent(500);
			if (e.length() > 0 || this.mainthread == null || !this.mainthread.isAlive()) return e;
		}
	}
	public boolean API_AddLog(String s) { return API_AddLog(1, s); }
	public boolean API_AddLog(int level, String s) {
		this.common.log(level, s);
		return true;
	}

	// registration
	boolean running() {
		return this.mainthread != null && this.mainthread.isAlive();
	}
	public boolean API_Register() {
		return running() && this.mainthread.register(this.common.getIntParameter("expires", 300));
	}
	/** Registers the given account: userName at the server of userUri, identity as the display name. */
	public boolean API_Register(String userName, String userUri, String identity, String phoneNr, String contact, boolean domainSub) {
		String server = userUri.replaceFirst("^sips?:", "");
		if (server.indexOf('@') >= 0) server = server.substring(server.indexOf('@') + 1);
		if (userName.length() > 0) API_SetParameter("username", userName);
		if (server.length() > 0) API_SetParameter("serveraddress", server);
		if (identity.length() > 0) API_SetParameter("displayname", identity);
		return API_Register();
	}
	/** name=value lines of the account (username, password, serveraddress, ...), then REGISTER. */
	public boolean API_RegisterEx(String settings) {
		return API_SetParameters(settings) && API_Register();
	}
	public boolean API_Unregister() {
		return running() && this.mainthread.registered && this.mainthread.register(0);
	}
	public boolean API_IsRegistered() { return running() && this.mainthread.registered; }
	public boolean API_Registered() { return running() && this.mainthread.registered && this.status == 3; }
	/** 0: not registered, 1: registering, 2: registered, -1: the registration failed. */
	public int API_IsRegisteredEx() {
		if (API_IsRegistered()) return 2;
		return this.status == 2 ? 1 : this.status == 4 ? -1 : 0;
	}
	/** Why the last registration failed; "" when it succeeded within the last minute unless that is ignored. */
	public String API_GetRegFailReason(boolean ignoreRecentSuccess) {
		if (!running()) return "Not started";
		if (!ignoreRecentSuccess && PhoneCore.now() - this.mainthread.regSuccessTime < 60000L) return "";
		return this.mainthread.regFailReason;
	}
	public boolean API_NATKeepAlive(String reason) {
		this.common.log(5, "EVENT,keep-alive " + reason);
		return running() && this.mainthread.keepAlive();
	}
	/** Asks the server for an answer (OPTIONS), which keeps the path to it open. */
	public boolean API_HTTPKeepAlive() {
		return running() && this.mainthread.server().length() > 0 && this.mainthread.options("", "");
	}
	public void API_NoUnregister() { this.unregisterOnStop = false; }
	public boolean API_CapabilityRequest(String user, String destination) {
		return running() && this.mainthread.options(user == null ? "" : user, destination == null ? "" : destination);
	}

	// outgoing calls
	String lastCallDetails = "";
	public boolean API_Call(int line, String target) {
		return running() && this.mainthread.call(line, target, "") > 0;
	}
	/** Calls the dialled string; callType 1 asks the network to hide the caller (Privacy: id). */
	public boolean API_CallEx(int line, String target, int callType) {
		return running() && this.mainthread.call(line, target, callType == 1 ? "Privacy: id\r\n" : "") > 0;
	}
	public boolean API_Hangup() { return API_Hangup(-1, ""); }
	public boolean API_Hangup(int line) { return API_Hangup(line, ""); }
	public boolean API_Hangup(int line, String reason) {
		return running() && this.mainthread.hangup(line, reason == null ? "" : reason);
	}
	/** peer,seconds connected,reason,in|out of the last call that ended. */
	public String API_GetLastCallDetails() { return this.lastCallDetails; }
	/** The text of a SIP status code ("486" or "486 Busy Here"). */
	public String API_GetDiscReasonText(String disc) {
		int code = PhoneCore.parseIntOr(disc.trim().split(" ")[0], 0);
		switch (code) {
		case 0: return disc.trim().length() > 0 ? disc.trim() : "Unknown";
		case 403: return "Forbidden";
		case 404: return "Not found";
		case 408: return "No answer";
		case 480: return "Temporarily unavailable";
		case 486: return "Busy";
		case 487: return "Cancelled";
		case 488: return "Not acceptable";
		case 603: return "Declined";
		default: return code >= 500 ? "Server error" : code >= 400 ? "Call failed" : code >= 300 ? "Redirected" : "OK";
		}
	}

	// incoming calls
	final java.util.LinkedHashSet<String> blacklist = new java.util.LinkedHashSet<String>();
	Thread ringer = null;
	/** The ring tone has its own lock: the SIP thread rings while API calls hold the engine. */
	final Object ringLock = new Object();
	boolean isBlacklisted(String caller) {
		return this.blacklist.contains(caller);
	}
	public boolean API_Accept(int line) { return running() && this.mainthread.accept(line); }
	/** Accepts only the line given, not the first ringing one. */
	public boolean API_AcceptStrict(int line) { return line > 0 && API_Accept(line); }
	public boolean API_Reject(int line) { return running() && this.mainthread.reject(line, "486 Busy Here"); }
	public boolean API_RejectEx(int line, String reason) { return running() && this.mainthread.reject(line, reason == null ? "" : reason); }
	public boolean API_Ignore(int line) {
		SockListener l = running() ? this.mainthread.line(line < 1 ? this.mainthread.firstRinging() : line) : null;
		if (l == null || l.state != 9) return false;
		stopRing(l);
		return true;
	}
	public boolean API_Forward(int line, String destination) { return running() && this.mainthread.forward(line, destination); }
	SockListener callLine(int line) {
		if (!running()) return null;
		SockListener l = this.mainthread.line(line < 1 ? this.mainthread.activeLine : line);
		return l != null && l.state > 0 ? l : null;
	}
	/** The display name of the caller, else its user. */
	public String API_GetIncomingDisplay(int line) {
		SockListener l = callLine(line);
		if (l == null) return "";
		return l.callInfo.display.length() > 0 ? l.callInfo.display : l.callInfo.target;
	}
	public String API_GetCallerID() { return API_GetCallerID(-1, 0); }
	public String API_GetCallerID(int line) { return API_GetCallerID(line, 0); }
	/** The peer's user, or with full its whole URI. */
	public String API_GetCallerID(int line, int full) {
		SockListener l = callLine(line);
		if (l == null) return "";
		return full > 0 ? l.callInfo.remoteUri : l.callInfo.peerUser();
	}
	public boolean API_StartRing(int line) {
		SockListener l = callLine(line);
		return l != null && startRing(l);
	}
	public boolean API_StopRing(int line) {
		SockListener l = callLine(line);
		return l != null && stopRing(l);
	}
	/** Plays the ring tone (425 Hz, 1 s on, 3 s off) on the output device until stopRing. */
	boolean startRing(SockListener l) {
		Thread t = new Thread(() -> {
			javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false);
			try (javax.sound.sampled.SourceDataLine out = javax.sound.sampled.AudioSystem.getSourceDataLine(f)) {
				out.open(f, 3200);
				out.start();
				byte[] frame = new byte[320];
				for (long n = 0; !Thread.currentThread().isInterrupted(); n++) {
					for (int i = 0; i < 160; i++) {
						int v = (n % 200) < 50 ? (int) (6000 * Math.sin(2 * Math.PI * 425 * (n * 160 + i) / 8000.0)) : 0;
						frame[2 * i] = (byte) v;
						frame[2 * i + 1] = (byte) (v >> 8);
					}
					out.write(frame, 0, frame.length);
				}
			} catch (Throwable e) {
				this.common.logException(3, "ring", e);
			}
		}, "Ring");
		synchronized (this.ringLock) {
			if (this.ringer != null && this.ringer.isAlive()) return true;
			this.ringer = t;
		}
		t.start();
		this.common.log(4, "EVENT,ring started on line " + PhoneCore.intToString(l.index));
		return true;
	}
	boolean stopRing(SockListener l) {
		synchronized (this.ringLock) {
			if (this.ringer == null) return false;
			this.ringer.interrupt();
			this.ringer = null;
		}
		this.common.log(4, "EVENT,ring stopped on line " + PhoneCore.intToString(l.index));
		return true;
	}
	/** Replaces the blacklist with a comma separated list of users. */
	public boolean API_SetBlacklist(String list) {
		this.blacklist.clear();
		for (String n : list.split(",")) if (n.trim().length() > 0) this.blacklist.add(n.trim());
		return API_SetParameter("blacklist", API_GetBlacklist());
	}
	public boolean API_AddToBlacklist(String nr) {
		if (nr == null || nr.trim().length() < 1) return false;
		this.blacklist.add(nr.trim());
		return API_SetParameter("blacklist", API_GetBlacklist());
	}
	public String API_GetBlacklist() { return String.join(",", this.blacklist); }

	// lines and mid-call control
	public boolean API_SetLine(int line) {
		if (!running() || this.mainthread.line(line) == null || line < 1) return false;
		this.mainthread.activeLine = line;
		this.common.callState = this.mainthread.lines[line].state;
		return true;
	}
	/** Makes the line of a call with the given peer (buddy) the active line. */
	public boolean API_SetLineEx(String peer) {
		if (!running()) return false;
		for (int i = 1; i < this.mainthread.lines.length; i++) {
			CallInfo ci = this.mainthread.lines[i].callInfo;
			if (this.mainthread.lines[i].state > 0 && (ci.target.equals(peer) || ci.peerUser().equals(peer))) return API_SetLine(i);
		}
		// no call with the buddy: a free line is kept for it (the peer of chat messages)
		int free = this.mainthread.freeLine(-1);
		if (free < 0 || peer == null || peer.trim().length() < 1) return false;
		this.mainthread.lines[free].callInfo.remoteUri = this.mainthread.toUri(peer);
		this.mainthread.lines[free].callInfo.target = peer;
		return API_SetLine(free);
	}
	public int API_GetLine() { return running() ? this.mainthread.activeLine : -1; }
	public int API_GetLineStatus(int line) { return lineState(line < 0 ? -1 : line); }
	/** state,status text,peer,direction,codec,RTP packets sent,RTP packets received,seconds connected */
	public String API_GetLineDetails(int line) {
		SockListener l = running() ? this.mainthread.line(line < 1 ? this.mainthread.activeLine : line) : null;
		if (l == null) return "";
		CallInfo ci = l.callInfo;
		long secs = ci.connectTime > 0 && l.state > 0 ? (PhoneCore.now() - ci.connectTime) / 1000L : 0L;
		return PhoneCore.intToString(l.state) + "," + API_GetLineStatusText(l.state) + "," + ci.peerUser() + "," + (ci.incoming ? "in" : "out") + ","
				+ l.codecName() + "," + PhoneCore.intToString(l.rtpSent) + "," + PhoneCore.intToString(l.rtpReceived) + "," + PhoneCore.longToStr(secs);
	}
	/** A line with a call that is not the active line (a call in the background), or -1. */
	public int API_HiddenLine() {
		if (!running()) return -1;
		for (int i = 1; i < this.mainthread.lines.length; i++) if (i != this.mainthread.activeLine && this.mainthread.lines[i].state > 0) return i;
		return -1;
	}
	/** hold true puts the call on hold (re-INVITE with sendonly), false takes it back. */
	public boolean API_Hold(int line, boolean hold) { return running() && this.mainthread.hold(line, hold); }
	public boolean API_HoldChange(int line) {
		SockListener l = callLine(line);
		return l != null && this.mainthread.hold(l.index, l.localDirection.equals("sendrecv"));
	}
	/** 0: not on hold, 1: held by this side, 2: held by the peer, 3: both; -1 without a call. */
	public int API_IsOnHold(int line) {
		SockListener l = callLine(line);
		if (l == null) return -1;
		return (l.localDirection.equals("sendonly") || l.localDirection.equals("inactive") ? 1 : 0) + (l.remoteDirection.equals("sendonly") || l.remoteDirection.equals("inactive") ? 2 : 0);
	}
	/** direction 0: both, 1: the own voice (out), 2: the peer (in). */
	public boolean API_MuteEx(int line, boolean mute, int direction) {
		SockListener l = callLine(line);
		if (l == null) return false;
		if (direction != 2) l.muteOut = mute;
		if (direction != 1) l.muteIn = mute;
		return true;
	}
	/** 0: not muted, 1: out, 2: in, 3: both; -1 without a call. */
	public int API_IsMuted(int line) {
		SockListener l = callLine(line);
		return l == null ? -1 : (l.muteOut ? 1 : 0) + (l.muteIn ? 2 : 0);
	}
	/** Sends the digits as RTP telephone-events (RFC 4733) on a call. */
	public boolean API_Dtmf(int line, String keys) {
		SockListener l = callLine(line);
		return l != null && l.state >= 12 && l.state <= 14 && keys != null && l.sendDtmf(keys);
	}
	public boolean API_Transfer(int line, String target) { return running() && target != null && this.mainthread.transfer(line, target); }
	public boolean API_Conf(String target) { return running() && target != null && this.mainthread.conf(target); }
	/** Joins the calls of the given lines ("1,2"); hold takes them off hold first. */
	public boolean API_ConfEx(int line, String parties, boolean hold) {
		if (!running() || parties == null) return false;
		java.util.ArrayList<SockListener> joined = new java.util.ArrayList<SockListener>();
		for (String p : (PhoneCore.intToString(line) + "," + parties).split(",")) {
			SockListener l = callLine(PhoneCore.parseIntOr(p, 0));
			if (l == null || joined.contains(l) || l.state < 12 || l.state > 14) continue;
			if (hold && !l.localDirection.equals("sendrecv")) this.mainthread.hold(l.index, false);
			joined.add(l);
		}
		if (joined.size() < 2) return false;
		SockListener.conference(joined.toArray(new SockListener[0]));
		return true;
	}

	// audio media
	/** Names of the input (type 0) or output (type 1) devices, one a line. */
	public String API_GetAudioDeviceList(int type) { return SockListener.audioDevices(type); }
	public boolean API_SetAudioDevice(int type, String name) { return API_SetAudioDevice(type, name, 0); }
	/** Chooses the device of a type for the next calls ("" the default); force > 0 takes a name that is not listed. */
	public boolean API_SetAudioDevice(int type, String name, int force) {
		if (name == null || (force < 1 && !SockListener.hasAudioDevice(type, name))) {
			this.common.log(2, "WARNING,no audio device " + name);
			return false;
		}
		return API_SetParameter(type == 0 ? "audioinput" : "audiooutput", name);
	}
	public boolean API_SetVolumeIn(int volume) { return API_SetVolume(0, volume); }
	public boolean API_SetVolumeOut(int volume) { return API_SetVolume(1, volume); }
	/** Volume in percent of the captured (type 0) or played (type 1) audio. */
	public boolean API_SetVolume(int type, int volume) {
		if (volume < 0) return false;
		return API_SetParameter(type == 0 ? "volumein" : "volumeout", PhoneCore.intToString(volume));
	}
	public int API_GetVolume(int type) { return this.common.getIntParameter(type == 0 ? "volumein" : "volumeout", 100); }
	public boolean API_IsSpeaking() {
		SockListener l = callLine(-1);
		return l != null && l.isSpeaking();
	}
	/** level of the own voice,level of the peer,1 while the own voice is heard (the active line). */
	public String API_VAD() {
		SockListener l = callLine(-1);
		if (l == null) return "";
		return PhoneCore.intToString(l.micLevel) + "," + PhoneCore.intToString(l.lastLevel) + "," + (l.isSpeaking() ? "1" : "0");
	}

	// sound into a call
	/** Plays a WAV file (in the work directory or a path) to the peer of a call, or locally when mode is false. */
	public boolean API_PlaySound(int line, String file, int repeat, boolean local, boolean mode, boolean recursive, int level, String extra, boolean wait) {
		SockListener l = callLine(line);
		return l != null && file != null && l.playWav(file, mode);
	}
	/** mode 0 sends the stream's PCM (16 bit, 8 kHz, mono) to the peer in place of the microphone, 1 plays it locally. */
	public boolean API_StreamSoundStream(int line, int mode, InputStream stream) {
		SockListener l = callLine(line);
		return l != null && stream != null && l.streamPcm(stream, mode == 0);
	}
	public boolean API_StreamSoundBuff(int line, int mode, byte[] buff, int len) {
		SockListener l = callLine(line);
		if (l == null || buff == null || len < 1) return false;
		if (mode == 0) l.feedPcm(buff, Math.min(len, buff.length));
		else l.streamPcm(new java.io.ByteArrayInputStream(buff, 0, Math.min(len, buff.length)), false);
		return true;
	}

	// recording and upload
	String lastRecFileName = "";
	/** Records both directions of a call mixed. */
	public boolean API_Record(int line) { return API_VoiceRecord(0, line, ""); }
	/** mode 0: both directions, 1: the peer, 2: the own voice, below 0 stops; recordName names the file (else recordpattern). */
	public boolean API_VoiceRecord(int mode, int line, String recordName) {
		SockListener l = callLine(line);
		if (l == null) return false;
		if (mode < 0) return l.stopRecording().length() > 0;
		String name = recordName != null && recordName.length() > 0 ? recordName : recordPattern();
		name = this.common.replaceToken(this.common.replaceToken(name, "DATETIME", PhoneCore.dateTime()), "CALLER", l.callInfo.incoming ? l.callInfo.target : this.mainthread.user());
		name = this.common.replaceToken(name, "CALLED", l.callInfo.incoming ? this.mainthread.user() : l.callInfo.peerUser());
		String path = this.common.expand(this.common.withExtension(name, "wav"));
		if (!l.startRecording(path, mode)) return false;
		this.lastRecFileName = path;
		this.common.lastFile = path;
		return true;
	}
	/** At the end of a call its recording is closed and, with an uploadurl, uploaded. */
	void onCallEnd(SockListener l) {
		String path = l.stopRecording();
		if (path.length() < 1 || this.common.getParameter("uploadurl", "").length() < 1) return;
		CallInfo ci = l.callInfo;
		String me = this.mainthread.user(), peer = ci.peerUser();
		upload(path, ci.callId, me, ci.incoming ? peer : me, ci.incoming ? me : peer);
	}
	void upload(String path, String callId, String user, String caller, String called) {
		this.common.defaultUrl = this.common.getParameter("uploadurl", "");
		new HttpFileUploader(path, new File(path).getName(), this.common, this.common.getIntParameter("recdeletemode", 3), callId, user, caller, called).start();
	}
	public String API_GetLastRecFileName() { return this.lastRecFileName; }
	String recordPattern() { return this.common.getParameter("recordpattern", "rec_CALLER_CALLED_DATETIME.wav"); }
	/** The recordings of the work directory: the files whose names parameter recordpattern makes. */
	File[] recordings() {
		String[] parts = this.common.withExtension(new File(recordPattern()).getName(), "wav").split("CALLER|CALLED|DATETIME", -1);
		String names = java.util.Arrays.stream(parts).map(java.util.regex.Pattern::quote).collect(java.util.stream.Collectors.joining(".*"));
		File[] f = new File(this.common.workdir()).listFiles((d, n) -> n.matches(names));
		return f == null ? new File[0] : f;
	}
	/** Deletes the last recording. */
	public boolean API_RecFiles_Del() {
		boolean ok = this.lastRecFileName.length() > 0 && this.common.deleteFile(this.lastRecFileName);
		this.lastRecFileName = "";
		return ok;
	}
	/** Deletes every recording of the work directory. */
	public boolean API_RecFiles_Clear() {
		for (File f : recordings()) f.delete();
		this.lastRecFileName = "";
		return true;
	}
	/** Uploads every recording of the work directory to the uploadurl. */
	public boolean API_RecFiles_Upload() {
		if (this.common.getParameter("uploadurl", "").length() < 1) return false;
		for (File f : recordings()) upload(f.getPath(), "", running() ? this.mainthread.user() : "", "", "");
		return true;
	}

	// video
	boolean videoNext = false;
	int videoPayload = 126;
	/** The next call offers video with the payload (126 when below 96). */
	public boolean API_AddVideo(int direction, int payload) {
		this.videoNext = true;
		this.videoPayload = payload >= 96 && payload < 128 ? payload : 126;
		return true;
	}
	/** Accepts the peer's video on a line before the call is answered. */
	public void API_VideoAccept(int line, boolean clientPlayback) {
		SockListener l = callLine(line);
		if (l != null) l.videoWanted = true;
	}
	public boolean API_VideoDisplayAccept() {
		SockListener l = callLine(-1);
		if (l == null || !l.remoteVideoOffered) return false;
		l.videoWanted = true;
		return true;
	}
	public String API_VideoGetCodec() {
		SockListener l = callLine(-1);
		return l == null ? "" : l.videoCodec;
	}
	/** The transport of the video stream in the peer's SDP (RTP/AVP). */
	public String API_VideoGetCointainer() {
		SockListener l = callLine(-1);
		if (l == null || !l.remoteVideoOffered) return "";
		String[] m = this.common.valueBetween(l.callInfo.sdp, "m=video ", "\r\n", false).split(" ");
		return m.length > 1 ? m[1] : "";
	}
	/** The video payload of the active call, else the one the next call offers. */
	public int API_VideoGetPayload() {
		SockListener l = callLine(-1);
		return l == null ? this.videoPayload : l.videoPayload;
	}
	public String API_GetVideoRTPAddrForPlayback() {
		SockListener l = callLine(-1);
		return l == null ? "" : l.videoPlayback();
	}
	public boolean API_SendVideoRTP(byte[] rtp, int len) {
		SockListener l = callLine(-1);
		return l != null && rtp != null && l.sendVideoRtp(rtp, Math.min(len, rtp.length));
	}
	public boolean API_StopVideo(int line) {
		SockListener l = callLine(line);
		if (l == null) return false;
		l.stopVideo();
		return true;
	}
	public boolean API_IsIncomingVideo() {
		SockListener l = callLine(-1);
		return l != null && l.remoteVideoOffered;
	}

	// chat, presence and BLF, voicemail
	final java.util.concurrent.ConcurrentHashMap<String, String[]> presence = new java.util.concurrent.ConcurrentHashMap<String, String[]>();
	String presenceStatus = "";
	/** The peer of a line: its call, or the buddy that setLineEx chose. */
	String peerOf(int line) {
		SockListener l = running() ? this.mainthread.line(line < 1 ? this.mainthread.activeLine : line) : null;
		return l == null ? "" : l.callInfo.remoteUri;
	}
	public boolean API_SendChat(int line, String body, String contentType) {
		return running() && body != null && this.mainthread.message(peerOf(line), contentType == null || contentType.length() < 1 ? "text/plain" : contentType, body);
	}
	/** is-composing (RFC 3994): active while text is typed, idle when it is "". */
	public boolean API_SendChatIsComposing(int line, String text) {
		String state = text == null || text.length() < 1 ? "idle" : "active";
		return running() && this.mainthread.message(peerOf(line), "application/im-iscomposing+xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>" + state + "</state><contenttype>text/plain</contenttype></isComposing>");
	}
	/** Publishes the own status: "offline" is closed, anything else open with the status as note. */
	public boolean API_SetPresenceStatus(String status) {
		if (!running() || status == null) return false;
		this.presenceStatus = status;
		String user = this.mainthread.aor();
		String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + user + "\"><tuple id=\"t1\"><status><basic>"
				+ (status.equalsIgnoreCase("offline") ? "closed" : "open") + "</basic></status><note>" + status.replace("<", "&lt;") + "</note></tuple></presence>";
		return this.mainthread.publish("presence", "application/pidf+xml", pidf, 3600);
	}
	public String API_GetPresenceStatus() { return this.presenceStatus; }
	/** Subscribes to the presence of each user of a comma separated list. */
	public boolean API_CheckPresence(String users) { return subscribeAll(users, "presence", "application/pidf+xml"); }
	public boolean API_CheckBLF(String users) { return subscribeAll(users, "dialog", "application/dialog-info+xml"); }
	boolean subscribeAll(String users, String event, String accept) {
		boolean ok = running() && users != null && users.trim().length() > 0;
		if (ok) for (String u : users.split(",")) ok &= this.mainthread.subscribe(u.trim(), event, accept);
		return ok;
	}
	public boolean API_Unsubscribe() { return running() && this.mainthread.unsubscribe(); }
	/** open or closed, "" before a NOTIFY about the user. */
	public String API_GetContactPresence(String user) {
		String[] p = this.presence.get(user);
		return p == null ? "" : p[0];
	}
	/** The user's status text (the note of its PIDF). */
	public String API_GetContactPresenceStr(String user) {
		String[] p = this.presence.get(user);
		return p == null ? "" : p[1];
	}
	/** Subscribes to message-summary of the account (line ignored: one account). */
	public boolean API_CheckVoicemail(int line) {
		return running() && this.mainthread.subscribe(this.mainthread.user(), "message-summary", "application/simple-message-summary");
	}

	// contacts: ContactEntry lines by pin, kept in contacts.txt of the work directory
	java.util.LinkedHashMap<String, ContactEntry> contacts = null;
	java.util.LinkedHashMap<String, ContactEntry> contacts() {
		if (this.contacts == null) {
			this.contacts = new java.util.LinkedHashMap<String, ContactEntry>();
			for (String line : API_LoadFile("contacts.txt").split("\n")) putContact(line);
		}
		return this.contacts;
	}
	boolean putContact(String line) {
		ContactEntry e = new ContactEntry(this.common);
		if (!e.parseLine(line) || e.number.length() < 1) return false;
		contacts().put(e.number, e);
		return true;
	}
	boolean saveContacts() {
		new ContactEntry(this.common).refreshTimestamp();
		return API_SaveFile("contacts.txt", API_GetContacts());
	}
	/** Sets one field (0 the whole line) of the contact of a pin, which is added when missing. */
	boolean setContactField(String pin, int field, String data) {
		if (pin == null || pin.length() < 1 || data == null) return false;
		ContactEntry e = contacts().get(pin);
		if (e == null) {
			e = new ContactEntry(this.common);
			e.number = pin;
			contacts().put(pin, e);
		}
		if (field == 0 && !e.parseLine(data)) return false;
		if (field == 1) e.number = data;
		if (field == 2) e.address = data;
		if (field == 3) e.name = data;
		if (field == 4) e.extraOne = data;
		if (field == 5) e.status = data;
		if (!e.number.equals(pin)) {
			contacts().remove(pin);
			contacts().put(e.number, e);
		}
		return saveContacts();
	}
	String contactField(String pin, int field) {
		ContactEntry e = contacts().get(pin);
		if (e == null) return "";
		return field == 0 ? e.toLine() : field == 1 ? e.number : field == 2 ? e.address : field == 3 ? e.name : e.extraOne;
	}
	public boolean API_SetContact(String pin, String data) { return setContactField(pin, 0, data); }
	public boolean API_SetContactPhone(String pin, String data) { return setContactField(pin, 1, data); }
	public boolean API_SetContactSIP(String pin, String data) { return setContactField(pin, 2, data); }
	public boolean API_SetContactName(String pin, String data) { return setContactField(pin, 3, data); }
	public boolean API_SetContactSpeedDial(String pin, String data) { return setContactField(pin, 4, data); }
	public boolean API_SetContactStatus(String pin, String data) { return setContactField(pin, 5, data); }
	public String API_GetContact(String pin) { return contactField(pin, 0); }
	public String API_GetContactPhone(String pin) { return contactField(pin, 1); }
	public String API_GetContactSIP(String pin) { return contactField(pin, 2); }
	public String API_GetContactName(String pin) { return contactField(pin, 3); }
	public String API_GetContactSpeedDial(String pin) { return contactField(pin, 4); }
	public boolean API_AddContact(String pin) { return !contacts().containsKey(pin) && setContactField(pin, 1, pin); }
	public boolean API_DelContact(String pin) { return contacts().remove(pin) != null && saveContacts(); }
	/** Replaces the list with ContactEntry lines. */
	public boolean API_SetContacts(String lines) {
		contacts().clear();
		return API_PushContactlist(lines);
	}
	public String API_GetContacts() {
		StringBuilder b = new StringBuilder();
		for (ContactEntry e : contacts().values()) b.append(e.toLine()).append('\n');
		return b.toString();
	}
	/** Adds or updates the contacts of ContactEntry lines; false when a line does not parse. */
	public boolean API_PushContactlist(String lines) {
		if (lines == null) return false;
		boolean ok = true;
		for (String line : lines.split("\n")) if (line.trim().length() > 0) ok &= putContact(line);
		return saveContacts() && ok;
	}
	public boolean API_NumExists() { return !contacts().isEmpty(); }

	// raw SIP
	public boolean API_SendSIP(String data) { return running() && data != null && this.mainthread.sendRaw(data); }
	/** A header of the last message received on a line (-1: of any received message). */
	public String API_GetSIPHeader(int line, String name) {
		SipMessage m = SipMessage.parse(API_GetSIPMessage(0, 0, line));
		return m == null ? "" : m.get(name);
	}
	/** type 0: the last message received, 1: the last sent, on a line (-1: on the stack); len > 0 cuts it. */
	public String API_GetSIPMessage(int type, int len, int line) {
		if (!running()) return "";
		SockListener l = line > 0 ? this.mainthread.line(line) : null;
		String m = l != null ? (type == 0 ? l.callInfo.lastReceived : l.callInfo.lastSent) : type == 0 ? this.mainthread.lastReceivedText : this.mainthread.lastSentText;
		return len > 0 && m.length() > len ? m.substring(0, len) : m;
	}
	/** An extra header line for the requests sent from now on; "" removes the extra headers. */
	public boolean API_SetSIPHeader(int line, String header) {
		if (!running() || header == null) return false;
		this.mainthread.extraHeaders = header.trim().length() < 1 ? "" : this.mainthread.extraHeaders + header.trim() + "\r\n";
		return true;
	}
	public String API_GetLastRecInvite() { return running() ? this.mainthread.lastInvite : ""; }
	/** The last message received by method or status code ("MESSAGE", "200"). */
	public String API_GetLastRecSIPMessage(String name) {
		if (!running()) return "";
		String m = this.mainthread.lastReceivedByName.get(name.trim().toUpperCase());
		return m == null ? "" : m;
	}

	// HTTP requests, files
	/** GET (data null) or POST of data; { status, body }. */
	String[] http(String url, String data) throws Exception {
		Utils.prepare();
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) this.common.toUrl(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		c.setRequestProperty("User-Agent", this.common.userAgent);
		if (data != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(PhoneCore.toBytes(data));
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { PhoneCore.intToString(code), in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) };
	}
	/** As http, { "0", "" } (logged) when the request fails. */
	String[] tryHttp(String url, String data) {
		try {
			return http(url, data);
		} catch (Throwable e) {
			this.common.logError(3, "http " + url, e);
			return new String[] { "0", "" };
		}
	}
	public String API_HTTPGet(String url) { return tryHttp(url, null)[1]; }
	public boolean API_HTTPPost(String url, String data) { return tryHttp(url, data == null ? "" : data)[0].startsWith("2"); }
	/** POST when there is data, else GET; the answer's body. */
	public String API_HTTPReq(String url, String data) { return tryHttp(url, data == null || data.length() < 1 ? null : data)[1]; }
	/** The answer comes as an event HTTP,-1,status,body (status 0 when there is none). */
	public boolean API_HTTPReqAsync(String url, String data) {
		if (url == null) return false;
		new Thread(() -> {
			String[] r;
			try {
				r = http(url, data == null || data.length() < 1 ? null : data);
			} catch (Throwable e) {
				r = new String[] { "0", e.toString() };
			}
			this.common.sendCommand("HTTP,-1," + r[0] + "," + this.common.sanitize(r[1]));
		}, "HTTPReq").start();
		return true;
	}
	File file(String name) { return new File(this.common.expand(name)); }
	boolean write(String name, byte[] data) {
		try {
			Files.write(file(name).toPath(), data);
			return true;
		} catch (Throwable e) {
			this.common.logError(3, "save file " + name, e);
			return false;
		}
	}
	public boolean API_SaveFile(String name, String data) { return write(name, PhoneCore.toBytes(data)); }
	/** Each char of data is written as one byte (binary content carried in a String). */
	public boolean API_SaveFileRaw(String name, String data) { return write(name, data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); }
	public String API_LoadFile(String name) {
		try {
			return file(name).isFile() ? Files.readString(file(name).toPath()) : "";
		} catch (Throwable e) {
			this.common.logError(3, "load file " + name, e);
			return "";
		}
	}
	/** Remote files are name under the URL of parameter fileurl. */
	String fileUrl() { return this.common.getParameter("fileurl", ""); }
	public boolean API_SaveFileRemote(String name, String data) {
		return fileUrl().length() > 0 && API_HTTPPost(fileUrl() + name, data);
	}
	/** The content of a remote file; null when the answer is not a 2xx or there is none. */
	String remoteFile(String name) {
		String[] r = tryHttp(fileUrl() + name, null);
		return r[0].startsWith("2") ? r[1] : null;
	}
	/** Fetches a remote file into the work directory; the event FILE,-1,name,1|0 tells when it is there. */
	public boolean API_LoadFileRemote(String name) {
		if (fileUrl().length() < 1) return false;
		new Thread(() -> {
			String body = remoteFile(name);
			this.common.sendCommand("FILE,-1," + name + "," + (body != null && API_SaveFile(name, body) ? "1" : "0"));
		}, "FileLoad").start();
		return true;
	}
	public String API_LoadFileRemoteSync(String name) {
		String body = fileUrl().length() < 1 ? null : remoteFile(name);
		return body == null ? "" : body;
	}

	// identity and address
	/** local ip:SIP port, and the public ip:port when it is known. */
	public String API_GetAddress() {
		if (!running()) return "";
		String local = this.mainthread.localIp() + ":" + PhoneCore.intToString(this.mainthread.endpoint.localPort);
		return this.common.publicIp.length() > 0 ? local + "," + this.common.publicIp + ":" + PhoneCore.intToString(this.common.publicPort) : local;
	}
	/** The hardware address of the interface of the local address ("" for loopback). */
	public String API_GetMAC() {
		try {
			java.net.NetworkInterface n = java.net.NetworkInterface.getByInetAddress(this.common.resolve(running() ? this.mainthread.localIp() : this.common.defaultLocalAddress()));
			byte[] mac = n == null ? null : n.getHardwareAddress();
			StringBuilder b = new StringBuilder();
			for (int i = 0; mac != null && i < mac.length; i++) b.append(i > 0 ? ":" : "").append(String.format("%02x", mac[i]));
			return b.toString();
		} catch (Throwable e) {
			return "";
		}
	}
	/** A random id made once and kept in the settings. */
	public String API_GetDeviceID() {
		if (this.common.getParameter("deviceid", "").length() < 1) {
			API_SetParameter("deviceid", SignalingSession.newId());
			SaveSettings();
		}
		return this.common.getParameter("deviceid", "");
	}
	/** 1 when packets are encrypted (parameter encryptionkey), else 0. */
	public int API_IsEncrypted() { return this.common.encryptionEnabled && this.common.encryptionKey != null ? 1 : 0; }
}
