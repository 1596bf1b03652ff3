/*
 * Runs the SIP user agent as one thread over UDP. Datagrams from the UdpEndpoint enter onPacket
 * and are parsed there. Requests go to onRequest, which replays stored answers or dispatches by
 * method. Responses go to onResponse, which matches them to pending client transactions by
 * "branch:method". Outgoing requests are built by request() and started by start(). On every pass
 * of the run loop, timers() retransmits and times out those transactions, resends unacknowledged
 * 200 OKs and renews registration, subscriptions and publications. The transaction map, the answer
 * cache, the lines and the subscriptions are shared across threads, and packet handling, timers
 * and the public operations all run under this object's monitor.
 */
package quarivia;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/*
 * The engine's main thread and SIP user agent (RFC 3261 over UDP): owns the signalling
 * UdpEndpoint, which hands it every datagram; client transactions with retransmission and digest
 * authentication, registration, OPTIONS, MESSAGE, raw messages and the dialogs of the call lines.
 */
public class SignalingSession extends Thread {
	/**
	 * The shared core from engine.common; it supplies parameters, logging and the sendCommand
	 * events that carry results outward.
	 */
	public PhoneCore core = null;
	Engine engine = null;
	UdpEndpoint endpoint = null;
	public boolean busy = false;
	/**
	 * Cleared by shutdown from another thread and read by the run loop on every pass, so it is
	 * volatile.
	 */
	volatile boolean running = true;
	/**
	 * Set and cleared only by onRegisterResponse; shutdown polls it to see when an unregister has
	 * been answered.
	 */
	boolean registered = false;
	/**
	 * Entries are { what, obj, line, s1, s2 } arrays queued by sendMessage from any thread and
	 * drained one per pass by run.
	 */
	final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
	/**
	 * Slot 0 is never filled; calls use slots 1 to maxlines, and every loop over lines starts at
	 * 1.
	 */
	SockListener[] lines;
	/**
	 * The line that hangup, hold and transfer use when given a number below 1; it is set by call
	 * and accept.
	 */
	int activeLine = 1;

	/** A request sent and not yet finally answered. */
	class Transaction {
		/**
		 * key is the Via branch plus ":" plus the method, the same form onResponse builds from a
		 * response, so the two must stay in step.
		 */
		String key, text, ip;
		/**
		 * interval starts at 500 ms and doubles after each resend; authTries counts how many times
		 * credentials have been added, which authenticate caps at two.
		 */
		int port, sends = 1, interval = 500, authTries = 0;
		/**
		 * next is when the request is sent again; deadline is when timers gives up and hands the
		 * handler a 408.
		 */
		long next, deadline;
		/**
		 * Set once a 1xx arrives; from then on timers stops resending the request.
		 */
		boolean provisional;
		Consumer<SipMessage> handler;
	}
	/**
	 * Pending transactions by key; a new entry with the same key replaces the old one.
	 */
	final LinkedHashMap<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
	/** Responses sent to requests, by branch and method, to answer retransmissions. */
	final LinkedHashMap<String, String[]> answered = new LinkedHashMap<String, String[]>() {
		// Evicts the oldest entry once the cache holds more than 200, so only the newest 200
		// answers can be replayed.
		protected boolean removeEldestEntry(Map.Entry<String, String[]> e) { return size() > 200; }
	};
	/**
	 * regCallId is created once and reused for every REGISTER, so the registrar sees one binding;
	 * localIp caches the result of localIp().
	 */
	String regCallId = "", regFailReason = "", extraHeaders = "", localIp = "", lastSentText = "", lastReceivedText = "";
	/**
	 * regCseq is incremented before each REGISTER and is raised by authenticate when a challenged
	 * REGISTER is sent again.
	 */
	int regCseq = 0, regExpires = 0;
	/**
	 * regRefresh is the time of the next REGISTER, or 0 for none; timers clears it before sending,
	 * so one renewal is sent per schedule.
	 */
	long regRefresh = 0L, regSuccessTime = 0L;
	/**
	 * Holds the last received text by request method or status code, and also by CSeq method; a
	 * response is therefore filed under both its code and its method.
	 */
	final LinkedHashMap<String, String> lastReceivedByName = new LinkedHashMap<String, String>();

	public SignalingSession(Engine engine) {
		setName("SIPmain");
		this.engine = engine;
		this.core = engine.common;
		this.lines = new SockListener[this.core.getIntParameter("maxlines", 4) + 1];
		for (int i = 1; i < this.lines.length; i++) this.lines[i] = new SockListener(this.core, i);
	}
	/** Binds the signalling endpoint on the given port (any free port when below 1). */
	boolean open(int port) {
		this.endpoint = new UdpEndpoint(this);
		// A positive port must be bound exactly, while 0 lets the endpoint pick a free port; a
		// result above 0 counts as success.
		return (port > 0 ? this.endpoint.bindStrict(port, false) : this.endpoint.bind(0)) > 0;
	}
	public void sendMessage(int what, Object obj, int line, String s1, String s2) {
		// The int values are boxed so that one Object[] can carry the whole message through the
		// queue.
		this.messages.add(new Object[] { Integer.valueOf(what), obj, Integer.valueOf(line), s1, s2 });
	}
	/** Ends the calls, unregisters (waiting briefly for the answer) and ends the thread. */
	void shutdown(boolean unregister) {
		// Each line still in use is hung up first, so peers get a BYE, a CANCEL or a decline
		// before the thread ends.
		for (int i = 1; i < this.lines.length; i++) if (this.lines[i].state > 0) hangup(i, "");
		if (unregister && this.registered && isAlive()) {
			// The wait is up to 40 × 50 ms = 2 s for the 2xx to clear registered; when no answer
			// comes, the thread stops anyway.
			register(0);
			for (int i = 0; i < 40 && this.registered; i++) PhoneCore.sleepMs(50);
		}
		this.running = false;
		// The interrupt wakes the 50 ms poll at once instead of waiting for it to lapse.
		this.interrupt();
	}
	@Override
	public void run() {
		this.core.registerThread("SIPmain");
		while (this.running) {
			try {
				// A poll with a timeout lets timers() run about every 50 ms even when no message
				// arrives.
				Object[] m = this.messages.poll(50, TimeUnit.MILLISECONDS);
				if (m != null) handleMessage(((Integer) m[0]).intValue(), m[1], ((Integer) m[2]).intValue(), (String) m[3], (String) m[4]);
				timers();
			} catch (InterruptedException e) {
				// shutdown
			} catch (Throwable e) {
				this.core.logError(2, "sip main loop", e);
			}
		}
		// Once the loop has ended, the media of every line is stopped before the signalling socket
		// is released.
		for (int i = 1; i < this.lines.length; i++) this.lines[i].stopMedia();
		this.endpoint.shutdown();
		try {
			// the socket is released once the endpoint's thread has left its receive (a pending interrupt would skip the wait)
			Thread.interrupted();
			this.endpoint.join(2000);
		} catch (InterruptedException e) {
			// stopping anyway
		}
		this.core.log(3, "EVENT,sip main thread stopped");
	}
	/** 34: register again (push set up at run time, a new network). */
	void handleMessage(int what, Object obj, int line, String s1, String s2) {
		this.core.log(5, "EVENT,message " + PhoneCore.intToString(what));
		// Only message 34 is acted on; every other code is only logged.
		if (what == 34) register(this.core.getIntParameter("expires", 300));
	}
	synchronized void timers() {
		long now = PhoneCore.now();
		// Removing through the iterator keeps the iteration over the live map valid.
		for (Iterator<Transaction> it = this.transactions.values().iterator(); it.hasNext();) {
			Transaction t = it.next();
			if (now > t.deadline) {
				it.remove();
				this.core.log(3, "WARNING,sip transaction timeout " + t.key);
				// A parsed 408 is passed to the handler, so every handler gets exactly one final
				// response even when the peer never answers.
				SipMessage timeout = SipMessage.parse("SIP/2.0 408 Request Timeout\r\nVia: x\r\nCall-ID: x\r\nCSeq: 1 X\r\n\r\n");
				t.handler.accept(timeout);
			} else if (now >= t.next && !t.provisional) {
				send(t.ip, t.port, t.text);
				t.interval = Math.min(t.interval * 2, t.key.endsWith("INVITE") ? 16000 : 4000);
				t.next = now + t.interval;
			}
		}
		for (int i = 1; i < this.lines.length; i++) {
			CallInfo ci = this.lines[i].callInfo;
			// okText is set while a 200 OK to an INVITE waits for its ACK; it is resent with
			// doubling gaps capped at 4 s.
			if (ci.okText.length() > 0 && now >= ci.okNext) {
				// The resending stops 32 s after connect even without an ACK, and the call is left
				// as it is.
				if (now - ci.connectTime > 32000L) { ci.okText = ""; continue; }
				send(ci.okIp, ci.okPort, ci.okText);
				ci.okInterval = Math.min(ci.okInterval * 2, 4000);
				ci.okNext = now + ci.okInterval;
			}
		}
		if (this.regRefresh > 0 && now >= this.regRefresh) {
			// Cleared before register() so that the renewal fires once; the response sets the next
			// time, or a failure sets a retry after 60 s.
			this.regRefresh = 0;
			register(this.regExpires);
		}
		for (CallInfo ci : this.subscriptions) {
			// refreshTime is 0 until a 2xx sets it and is zeroed before the renewal, so one
			// refresh at a time is pending per subscription.
			if (ci.refreshTime < 1 || now < ci.refreshTime) continue;
			ci.refreshTime = 0;
			inDialog(ci, "SUBSCRIBE", "Event: " + ci.target + "\r\nExpires: 3600\r\n" + callContact(), "", "", onSubscribeResponse(ci));
		}
		for (Map.Entry<String, Publication> e : this.publications.entrySet()) {
			// publish() zeroes refresh at once, so this fires only once for each granted period.
			if (e.getValue().refresh > 0 && now >= e.getValue().refresh) publish(e.getKey(), "", "", e.getValue().expires);
		}
	}
	/** When a binding, subscription or publication granted for seconds is renewed: at four fifths of the time. */
	static long refreshAt(int seconds) {
		// Example: 3600 s gives a renewal in 2880 s and 300 s gives one in 240 s; for 1 s, 4/5
		// rounds to 0 and the floor of 1 s applies.
		return PhoneCore.now() + Math.max(1, seconds * 4 / 5) * 1000L;
	}

	// sending
	boolean send(String ip, int port, String text) {
		// Kept so that the last outgoing text can be read back after sending.
		this.lastSentText = text;
		if (this.core.logLevel >= 6) this.core.log(6, "EVENT,sip send to " + ip + ":" + PhoneCore.intToString(port) + "\n" + text);
		return this.endpoint.sendString(ip, port, text);
	}
	/** hop is { host, port } as SipMessage.hostPort gives it. */
	boolean send(String[] hop, String text) {
		// An empty or unreadable port falls back to 5060.
		return send(hop[0], PhoneCore.parseIntOr(hop[1], 5060), text);
	}
	Transaction start(String text, String[] hop, Consumer<SipMessage> handler) {
		return start(text, hop[0], PhoneCore.parseIntOr(hop[1], 5060), handler);
	}
	/** Inside a dialog requests go to its first route, else to the remote target. */
	String[] dialogHop(CallInfo ci) {
		// hostPort is applied to the first Route header or to the Contact-derived target alike;
		// both are a name-addr or a URI.
		return SipMessage.hostPort(ci.routes.isEmpty() ? ci.remoteTarget : ci.routes.get(0));
	}
	String localIp() {
		// The address is worked out once and then cached.
		if (this.localIp.length() > 0) return this.localIp;
		this.localIp = this.core.getParameter("localaddress", "");
		if (this.localIp.length() < 1) {
			// Connecting a UDP socket sends nothing; it only makes the system choose the local
			// address of the route to the server, which is then read back.
			try (DatagramSocket probe = new DatagramSocket()) {
				String[] hp = SipMessage.hostPort("sip:" + server());
				probe.connect(new InetSocketAddress(hp[0], PhoneCore.parseIntOr(hp[1], 5060)));
				this.localIp = this.core.formatAddress(probe.getLocalAddress());
			} catch (Throwable e) {
				this.localIp = "127.0.0.1";
			}
			if (!this.core.isValidIp(this.localIp) || this.localIp.equals("0.0.0.0")) this.localIp = "127.0.0.1";
		}
		return this.localIp;
	}
	String server() { return this.core.getParameter("serveraddress", ""); }
	String user() { return this.core.getParameter("username", ""); }
	String domain() { return SipMessage.hostPort("sip:" + server())[0]; }
	String aor() { return "sip:" + user() + "@" + domain(); }
	String contact(String params) {
		return "<sip:" + (user().length() > 0 ? user() + "@" : "") + localIp() + ":" + PhoneCore.intToString(this.endpoint.localPort) + params + ">";
	}
	/**
	 * Masking the sign bit makes the value non-negative, so the hex text has no minus sign and is
	 * at most 16 digits.
	 */
	static String newId() { return Long.toHexString(PhoneCore.rnd.nextLong() & Long.MAX_VALUE); }
	/** A SIP URI for a number, user, user@host or URI. */
	String toUri(String target) {
		String t = target.trim();
		if (t.startsWith("sip:") || t.startsWith("sips:")) return t;
		if (t.startsWith("<")) return SipMessage.uriOf(t);
		// Examples: "100" becomes sip:100@ followed by the domain, "u@host" becomes sip:u@host,
		// and sip: or sips: URIs pass through unchanged.
		return "sip:" + t + (t.indexOf('@') < 0 ? "@" + domain() : "");
	}
	/** Where a request to uri goes: the outbound proxy, else the server when uri is in its domain, else uri's host. */
	String[] nextHop(String uri) {
		String proxy = this.core.getParameter("proxyaddress", "");
		String[] hp = SipMessage.hostPort(uri);
		// Example: with no proxy set, a URI whose host equals the server's domain is routed to the
		// server address itself, port included; other hosts are reached directly.
		if (proxy.length() < 1 && server().length() > 0 && hp[0].equals(domain())) proxy = server();
		if (proxy.length() > 0) hp = SipMessage.hostPort("sip:" + proxy);
		return hp;
	}
	/** Builds a request; route is the Route set of a dialog (or empty). */
	String request(String method, String uri, String branch, String from, String to, String callId, int cseq, ArrayList<String> route, String headers, String contentType, String body) {
		StringBuilder b = new StringBuilder();
		b.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
		// The branch identifies the transaction, and onResponse and the answer cache key on it;
		// rport asks the peer to reply to the port the datagram came from.
		b.append("Via: SIP/2.0/UDP ").append(localIp()).append(':').append(PhoneCore.intToString(this.endpoint.localPort)).append(";branch=").append(branch).append(";rport\r\n");
		b.append("Max-Forwards: 70\r\n");
		// A null route is passed for requests outside a dialog and adds no Route headers.
		if (route != null) for (String r : route) b.append("Route: ").append(r).append("\r\n");
		b.append("From: ").append(from).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(callId).append("\r\n");
		b.append("CSeq: ").append(PhoneCore.intToString(cseq)).append(' ').append(method).append("\r\n");
		b.append("User-Agent: ").append(this.core.userAgent).append("\r\n");
		b.append(headers);
		// extraHeaders are left off ACK and CANCEL, which must match the INVITE they belong to.
		if (!method.equals("ACK") && !method.equals("CANCEL")) b.append(this.extraHeaders);
		if (contentType.length() > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
		// Content-Length counts the encoded bytes of the body, which differs from its character
		// count for non-ASCII text.
		b.append("Content-Length: ").append(PhoneCore.intToString(PhoneCore.toBytes(body).length)).append("\r\n\r\n").append(body);
		return b.toString();
	}
	/** Sends a request as a client transaction; handler gets the final response (a 408 on timeout) and, for INVITE, provisional ones. */
	synchronized Transaction start(String text, String ip, int port, Consumer<SipMessage> handler) {
		// The key comes from the request's own parsed text, so it is built in the same way as the
		// key a response yields in onResponse.
		SipMessage m = SipMessage.parse(text);
		Transaction t = new Transaction();
		t.key = SipMessage.param(m.get("Via"), "branch") + ":" + m.method;
		t.text = text;
		t.ip = ip;
		t.port = port;
		t.handler = handler;
		t.next = PhoneCore.now() + t.interval;
		// The deadline defaults to 32 s; onResponse extends it once a provisional response
		// arrives.
		t.deadline = PhoneCore.now() + this.core.getIntParameter("transactiontimeout", 32000);
		this.transactions.put(t.key, t);
		// The first send happens here; timers only makes the later retransmissions.
		send(ip, port, text);
		return t;
	}
	/** Answers a 401/407 by sending the request again with credentials; false when that cannot help. */
	boolean authenticate(Transaction t, SipMessage r) {
		String challenge = r.code == 401 ? r.get("WWW-Authenticate") : r.get("Proxy-Authenticate");
		// The first challenge is always answered; a second is answered only when it says
		// stale=true; after two tries, or when no challenge header is present, the response goes
		// to the handler as a failure.
		if (challenge.length() < 1 || t.authTries >= 2 || (t.authTries > 0 && !SipMessage.authParam(challenge, "stale").equalsIgnoreCase("true"))) return false;
		SipMessage req = SipMessage.parse(t.text);
		String realm = SipMessage.authParam(challenge, "realm"), nonce = SipMessage.authParam(challenge, "nonce");
		String qop = SipMessage.authParam(challenge, "qop"), opaque = SipMessage.authParam(challenge, "opaque");
		String authUser = this.core.getParameter("authusername", "");
		if (authUser.length() < 1) authUser = user();
		String ha1 = this.core.getParameter("passwordmd5", "");
		// passwordmd5, when set, is used as the finished HA1, so the password itself need not be
		// stored.
		if (ha1.length() < 1) ha1 = PhoneCore.md5Hex(authUser + ":" + realm + ":" + this.core.getParameter("password", ""));
		String ha2 = PhoneCore.md5Hex(req.method + ":" + req.uri);
		String cnonce = newId(), nc = "00000001";
		// Example: qop "auth, auth-int" becomes ",auth,auth-int," and contains ",auth,", so the
		// qop form with nc and cnonce is used.
		boolean auth = ("," + qop.replace(" ", "") + ",").indexOf(",auth,") >= 0;
		String response = PhoneCore.md5Hex(ha1 + ":" + nonce + ":" + (auth ? nc + ":" + cnonce + ":auth:" : "") + ha2);
		String cred = "Digest username=\"" + authUser + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"" + req.uri + "\",response=\"" + response + "\",algorithm=MD5"
				+ (auth ? ",qop=auth,nc=" + nc + ",cnonce=\"" + cnonce + "\"" : "") + (opaque.length() > 0 ? ",opaque=\"" + opaque + "\"" : "");
		String header = (r.code == 401 ? "Authorization: " : "Proxy-Authorization: ") + cred + "\r\n";
		// Credentials from an earlier try are removed so that only the new ones are sent.
		String text = t.text.replaceAll("(?im)^(Proxy-)?Authorization:.*\r\n", "");
		String branch = SipMessage.param(req.get("Via"), "branch"), newBranch = "z9hG4bK" + newId();
		// A new branch makes this a new transaction that the old key cannot match; the CSeq goes
		// up by one, as a repeated request within a Call-ID needs a higher number.
		text = text.replace("branch=" + branch, "branch=" + newBranch).replaceFirst("(?m)^CSeq: \\d+", "CSeq: " + PhoneCore.intToString(req.cseq() + 1));
		int at = text.indexOf("Max-Forwards:");
		// request() always writes Max-Forwards right after Via, so the credential header is placed
		// there.
		text = text.substring(0, at) + header + text.substring(at);
		Transaction n = start(text, t.ip, t.port, t.handler);
		// The count carries over so that the limit in the check above holds across the chain of
		// retries.
		n.authTries = t.authTries + 1;
		// a dialog goes on from the CSeq of the request sent again
		for (CallInfo ci : this.subscriptions) if (ci.callId.equals(req.get("Call-ID"))) ci.cseq = req.cseq() + 1;
		SockListener l = lineOf(req.get("Call-ID"));
		// The line's counter is only raised, never lowered, in case later in-dialog requests have
		// already used higher numbers.
		if (l != null) l.callInfo.cseq = Math.max(l.callInfo.cseq, req.cseq() + 1);
		if (req.method.equals("REGISTER")) this.regCseq = req.cseq() + 1;
		return true;
	}

	// registration
	/** REGISTER with the given expiry (0 removes the binding). */
	synchronized boolean register(int expires) {
		// Without a user name and a server address there is nothing to register, and the failure
		// reason is set for the caller to read.
		if (user().length() < 1 || server().length() < 1) {
			this.regFailReason = "No credentials";
			return false;
		}
		if (this.regCallId.length() < 1) this.regCallId = newId() + "@" + localIp();
		// A removal (0) keeps the last granted expiry, so a later renewal or retry still asks for
		// a real time.
		this.regExpires = expires > 0 ? expires : this.regExpires;
		String params = "";
		// The push parameters are added to the Contact only when binding, and only when push mode
		// is on.
		if (expires > 0 && this.core.getPushMode() > 0) {
			params = ";pn-provider=fcm;pn-prid=" + PhoneCore.fcmClientId + ";pn-param=" + PhoneCore.packageName;
			if (this.core.getPushMode() == 2) params += ";pn-gateway=" + PhoneCore.fcmGateway;
		}
		// Each REGISTER gets a new From tag and branch, but the Call-ID stays fixed and the CSeq
		// rises.
		String text = request("REGISTER", "sip:" + domain(), "z9hG4bK" + newId(), nameAddr(aor()) + ";tag=" + newId(), "<" + aor() + ">", this.regCallId, ++this.regCseq, null,
				"Contact: " + contact(params) + ";expires=" + PhoneCore.intToString(expires) + "\r\nExpires: " + PhoneCore.intToString(expires) + "\r\n", "", "");
		String[] hop = nextHop("sip:" + server());
		if (expires > 0) this.engine.setStatus(2);
		// The lambda captures expires, so the response handler knows whether the request bound or
		// unbound.
		start(text, hop, r -> onRegisterResponse(r, expires));
		return true;
	}
	void onRegisterResponse(SipMessage r, int expires) {
		// Provisional responses are ignored here; they never reach this handler for non-INVITE
		// transactions anyway.
		if (r.code < 200) return;
		if (r.code < 300) {
			if (expires == 0) {
				this.registered = false;
				this.regRefresh = 0;
				this.engine.setStatus(1);
				return;
			}
			int granted = expires;
			for (String c : r.getAll("Contact")) {
				// Only a Contact that contains ":" plus the local port counts as ours; its expires
				// parameter wins over the one asked for.
				if (SipMessage.uriOf(c).contains(":" + PhoneCore.intToString(this.endpoint.localPort))) granted = PhoneCore.parseIntOr(SipMessage.param(c, "expires"), granted);
			}
			// The Expires header is used only when no own Contact changed the value; e.g. asked
			// 300, header 120 and no contact param give 120.
			if (r.get("Expires").length() > 0 && granted == expires) granted = PhoneCore.parseIntOr(r.get("Expires"), granted);
			this.registered = true;
			this.regSuccessTime = PhoneCore.now();
			this.regFailReason = "";
			this.regExpires = granted;
			this.regRefresh = refreshAt(granted);
			this.engine.setStatus(3);
			this.core.pushState = this.core.getPushMode() > 0 ? 12 : 0;
			return;
		}
		this.registered = false;
		// Example: a 403 is reported as "403 Wrong user name or password", and a timeout as "No
		// answer from server".
		this.regFailReason = r.code == 408 ? "No answer from server" : PhoneCore.intToString(r.code) + " " + (r.code == 401 || r.code == 407 || r.code == 403 ? "Wrong user name or password" : r.reason);
		this.engine.setStatus(4);
		this.core.sendCommand("REGFAILED,-1," + this.core.sanitize(this.regFailReason));
		// A failed registration is tried again after 60 s with the last expiry.
		this.regRefresh = PhoneCore.now() + 60000L;
	}
	/** OPTIONS to a destination; the answer comes as an OPTIONS event. */
	synchronized boolean options(String user, String destination) {
		// With no destination the OPTIONS goes to the account's own domain.
		String uri = destination.length() > 0 ? toUri(destination) : "sip:" + domain();
		String[] hop = nextHop(uri);
		String from = "<sip:" + (user.length() > 0 ? user : user()) + "@" + domain() + ">;tag=" + newId();
		String text = request("OPTIONS", uri, "z9hG4bK" + newId(), from, "<" + uri + ">", newId(), 1, null, "Accept: application/sdp\r\n", "", "");
		start(text, hop, r -> {
			// Only the final response becomes an OPTIONS event.
			if (r.code >= 200) this.core.sendCommand("OPTIONS,-1," + PhoneCore.intToString(r.code) + "," + this.core.sanitize(r.reason) + "," + this.core.sanitize(r.get("Allow")));
		});
		return true;
	}
	boolean keepAlive() {
		if (server().length() < 1) return false;
		String[] hop = nextHop("sip:" + server());
		// A bare CRLF pair keeps the NAT binding toward the proxy or server open; it is sent
		// outside any transaction and gets no answer.
		return send(hop, "\r\n\r\n");
	}
	/** A raw message goes to the next hop of its request URI (responses to the server). */
	boolean sendRaw(String text) {
		// Converting to LF first and then back to CRLF turns mixed or bare line endings into CRLF
		// without doubling existing CRLFs.
		String t = text.replace("\r\n", "\n").replace("\n", "\r\n");
		// A header block with no blank line is closed with one, so the parser finds the end of the
		// headers.
		if (!t.contains("\r\n\r\n")) t += t.endsWith("\r\n") ? "\r\n" : "\r\n\r\n";
		SipMessage m = SipMessage.parse(t);
		if (m == null) return false;
		// Responses have no request URI, so they are sent toward the server.
		String[] hop = nextHop(m.isRequest() ? m.uri : "sip:" + server());
		return send(hop, t);
	}

	// receiving
	public void onPacket(String ip, int port, byte[] data, int length, int localPort) {
		this.core.log(4, "EVENT,sip packet from " + ip + ":" + PhoneCore.intToString(port) + " " + PhoneCore.intToString(length) + " bytes");
		String text = PhoneCore.bytesToStr(data, 0, length);
		// Blank datagrams such as keep-alives are dropped before parsing.
		if (text.trim().length() < 1) return;
		SipMessage m = SipMessage.parse(text);
		if (m == null) {
			this.core.log(3, "WARNING,malformed sip packet from " + ip + ":" + PhoneCore.intToString(port));
			return;
		}
		if (this.core.logLevel >= 6) this.core.log(6, "EVENT,sip received\n" + text);
		// Handling under the monitor serialises incoming packets with timers and with the
		// synchronized operations called from other threads.
		synchronized (this) {
			this.lastReceivedText = text;
			// A request is filed under its method and a response under its code text, e.g. "200".
			this.lastReceivedByName.put(m.isRequest() ? m.method : PhoneCore.intToString(m.code), text);
			this.lastReceivedByName.put(m.cseqMethod(), text);
			try {
				if (m.isRequest()) onRequest(m, ip, port); else onResponse(m);
			} catch (Throwable e) {
				this.core.logError(2, "sip handling", e);
			}
		}
	}
	void onResponse(SipMessage r) {
		// A response with no pending transaction was already finished or timed out.
		Transaction t = this.transactions.get(SipMessage.param(r.get("Via"), "branch") + ":" + r.cseqMethod());
		if (t == null) {
			// a 2xx to an INVITE sent again: ACK it again
			if (r.code >= 200 && r.code < 300 && r.cseqMethod().equals("INVITE")) {
				SockListener l = lineOf(r.get("Call-ID"));
				// The ACK is sent again so the peer stops resending its 200 OK.
				if (l != null) ack(l.callInfo, r);
			}
			return;
		}
		if (r.code < 200) {
			// A provisional response stops retransmission and pushes the deadline out to at least
			// 3 minutes, giving a ringing INVITE time to be answered.
			t.provisional = true;
			t.deadline = Math.max(t.deadline, PhoneCore.now() + 180000L);
			// Only INVITE handlers receive provisional responses; they drive the ringing and early
			// media states.
			if (t.key.endsWith("INVITE")) t.handler.accept(r);
			return;
		}
		// The entry is removed before authenticate, which adds the retried request under a new
		// key.
		this.transactions.remove(t.key);
		// A final error to an INVITE must be acknowledged even when it is about to be retried with
		// credentials.
		if (r.code >= 300 && t.key.endsWith("INVITE")) sendAckForError(t, r);
		// When credentials are sent the handler is not called now; the new transaction carries the
		// same handler and gets the later answer.
		if ((r.code == 401 || r.code == 407) && authenticate(t, r)) return;
		t.handler.accept(r);
	}
	/** Answers a request; the answer is kept for retransmissions of it. */
	String respond(SipMessage req, String ip, int port, int code, String reason, String toTag, String headers, String contentType, String body) {
		StringBuilder b = new StringBuilder("SIP/2.0 ").append(PhoneCore.intToString(code)).append(' ').append(reason).append("\r\n");
		for (String[] h : req.headers) {
			// Via, From, Call-ID, CSeq and Record-Route are copied unchanged from the request, so
			// the response follows the same path back.
			if (h[0].equalsIgnoreCase("Via") || h[0].equalsIgnoreCase("From") || h[0].equalsIgnoreCase("Call-ID") || h[0].equalsIgnoreCase("CSeq") || h[0].equalsIgnoreCase("Record-Route")) {
				b.append(h[0]).append(": ").append(h[1]).append("\r\n");
			} else if (h[0].equalsIgnoreCase("To")) {
				// A tag is added to To only when one is given and the request has none, so
				// in-dialog requests keep their existing To tag.
				b.append("To: ").append(h[1]).append(toTag.length() > 0 && SipMessage.param(h[1], "tag").length() < 1 ? ";tag=" + toTag : "").append("\r\n");
			}
		}
		b.append("User-Agent: ").append(this.core.userAgent).append("\r\n").append(headers);
		if (contentType.length() > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
		b.append("Content-Length: ").append(PhoneCore.intToString(PhoneCore.toBytes(body).length)).append("\r\n\r\n").append(body);
		String text = b.toString();
		// The answer is stored under the request's branch and method, the same key onRequest
		// checks to spot retransmissions.
		this.answered.put(SipMessage.param(req.get("Via"), "branch") + ":" + req.method, new String[] { text, ip, PhoneCore.intToString(port) });
		send(ip, port, text);
		return text;
	}
	void onRequest(SipMessage m, String ip, int port) {
		String[] before = this.answered.get(SipMessage.param(m.get("Via"), "branch") + ":" + m.method);
		// A retransmitted request gets the stored answer again with no new processing; ACK is left
		// out because it has no response.
		if (before != null && !m.method.equals("ACK")) {
			send(before[1], PhoneCore.parseIntOr(before[2], port), before[0]);
			return;
		}
		// This list is sent in the OPTIONS answer and with every 501.
		String allow = "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, NOTIFY, REFER, INFO\r\n";
		switch (m.method) {
		case "OPTIONS":
			respond(m, ip, port, 200, "OK", newId(), allow + "Accept: application/sdp\r\n", "", "");
			break;
		case "MESSAGE":
			onMessage(m, ip, port);
			break;
		case "INVITE":
			onInvite(m, ip, port);
			break;
		case "ACK":
			SockListener l = lineOf(m.get("Call-ID"));
			// The ACK for an accepted INVITE or re-INVITE ends the resending of its 200 OK in
			// timers.
			if (l != null) l.callInfo.okText = "";
			break;
		case "CANCEL":
			onCancel(m, ip, port);
			break;
		case "BYE":
			onBye(m, ip, port);
			break;
		case "REFER":
			onRefer(m, ip, port);
			break;
		case "NOTIFY":
			onNotify(m, ip, port);
			break;
		default:
			respond(m, ip, port, 501, "Not Implemented", newId(), allow, "", "");
		}
	}
	/** An incoming MESSAGE is answered and queued as a CHAT event (or TYPING for is-composing). */
	void onMessage(SipMessage m, String ip, int port) {
		// The 200 OK goes out before the event, so the sender stops retransmitting whatever
		// happens to the event.
		respond(m, ip, port, 200, "OK", newId(), "", "", "");
		String from = SipMessage.userOf(m.get("From"));
		if (m.get("Content-Type").toLowerCase().startsWith("application/im-iscomposing+xml")) {
			// Any body that contains "active" counts as typing (1); any other body counts as idle
			// (0).
			this.core.sendCommand("TYPING,-1," + from + "," + (m.body.contains("active") ? "1" : "0"));
		} else {
			this.core.sendCommand("CHAT,-1," + from + "," + this.core.sanitize(m.body));
		}
	}

	// calls
	SockListener line(int index) {
		// Index 0 is in range but holds null, so callers get null and refuse to act.
		return index >= 0 && index < this.lines.length ? this.lines[index] : null;
	}
	SockListener lineOf(String callId) {
		// Only lines in use are searched, so the stale Call-ID of an ended call matches nothing.
		for (int i = 1; i < this.lines.length; i++) if (this.lines[i].state > 0 && this.lines[i].callInfo.callId.equals(callId)) return this.lines[i];
		return null;
	}
	int freeLine(int wanted) {
		// An explicit line number must be free or the call is refused; only a number below 1 lets
		// a free line be chosen.
		if (wanted > 0 && wanted < this.lines.length && this.lines[wanted].state == 0) return wanted;
		if (wanted > 0) return -1;
		// The active line is preferred, then the lowest free one.
		if (this.lines[this.activeLine].state == 0) return this.activeLine;
		for (int i = 1; i < this.lines.length; i++) if (this.lines[i].state == 0) return i;
		return -1;
	}
	int countLines(int minState, int maxState) {
		int n = 0;
		// Both bounds are inclusive.
		for (int i = 1; i < this.lines.length; i++) if (this.lines[i].state >= minState && this.lines[i].state <= maxState) n++;
		return n;
	}
	public int isInCall() { return countLines(6, 14); }
	public boolean hasCallInProgress() { return countLines(6, 11) > 0; }
	public boolean hasCallInSpeaking() { return countLines(12, 12) > 0; }
	public int getConnectedCallCount() { return countLines(12, 14); }

	void setState(SockListener l, int state, String detail) {
		// Setting the same state again sends no second STATUS event.
		if (l.state == state) return;
		l.state = state;
		CallInfo ci = l.callInfo;
		// referLine marks a call made for a received REFER; connecting (12) or ending (15 and
		// above) settles the transfer.
		if (ci.referLine > 0 && (state == 12 || state >= 15)) {
			// a call made for a REFER: tell the transferor how it went, and end the old call when it connected
			SockListener old = this.lines[ci.referLine];
			ci.referLine = 0;
			// Example: ending with detail "486 Busy Here" gives "SIP/2.0 486 Busy Here"; a detail
			// without a leading code, e.g. "Cancelled", gives "SIP/2.0 487 Request Terminated".
			String frag = state == 12 ? "SIP/2.0 200 OK" : "SIP/2.0 " + (detail.matches("\\d{3} .*") ? detail : "487 Request Terminated");
			// the old call ends once the transferor has the final NOTIFY
			if (old.state > 0) inDialog(old, "NOTIFY", "Event: refer\r\nSubscription-State: terminated;reason=noresource\r\n" + callContact(), "message/sipfrag;version=2.0", frag, x -> {
				if (state == 12 && old.state > 0) hangup(old.index, "Transferred");
			});
		}
		if (ci.confLine > 0 && state == 12) {
			// The call started by conf is joined with the call that was active when it began, once
			// it connects.
			SockListener.conference(new SockListener[] { this.lines[ci.confLine], l });
			ci.confLine = 0;
		}
		// The core's callState follows only the active line.
		if (l.index == this.activeLine) this.core.callState = state;
		this.core.sendCommand("STATUS," + PhoneCore.intToString(l.index) + "," + PhoneCore.intToString(state) + "," + Engine.STATUS[state] + "," + this.core.sanitize(detail));
	}
	/** A call ends: media stops, the details are kept and the line is free again. */
	void endCall(SockListener l, int state, String reason) {
		CallInfo ci = l.callInfo;
		// endTime is set before onCallEnd so that the engine sees the finished duration.
		ci.endTime = PhoneCore.now();
		this.engine.onCallEnd(l);
		l.stopMedia();
		// Example: connected at 10 000 ms and ended at 75 500 ms gives 65 s; a call that never
		// connected gives 0.
		long secs = ci.connectTime > 0 ? (ci.endTime - ci.connectTime) / 1000L : 0L;
		this.engine.lastCallDetails = ci.peerUser() + "," + PhoneCore.longToStr(secs) + "," + this.core.sanitize(reason) + "," + (ci.incoming ? "in" : "out");
		setState(l, state, reason);
		// Each ending reports its own final state, then state 16, and only then is the line freed.
		setState(l, 16, reason);
		// Zero is written directly, without setState, so no STATUS event is sent for the free
		// line.
		l.state = 0;
		if (l.index == this.activeLine) this.core.callState = 0;
	}
	String callContact() { return "Contact: " + contact("") + "\r\n"; }
	/** A local URI with parameter displayname as its display name. */
	String nameAddr(String uri) {
		String display = this.core.getParameter("displayname", "");
		// Without a display name only <uri> is returned.
		return (display.length() > 0 ? "\"" + display + "\" " : "") + "<" + uri + ">";
	}
	String from(CallInfo ci) { return nameAddr(ci.localUri) + ";tag=" + ci.localTag; }
	/**
	 * The remote tag is added only once the dialog knows it, e.g. not before the first 2xx.
	 */
	String to(CallInfo ci) { return "<" + ci.remoteUri + ">" + (ci.remoteTag.length() > 0 ? ";tag=" + ci.remoteTag : ""); }
	/** Sends a request inside the dialog of a line: to the first route, else to the remote target. */
	Transaction inDialog(SockListener l, String method, String headers, String contentType, String body, Consumer<SipMessage> handler) {
		return inDialog(l.callInfo, method, headers, contentType, body, handler);
	}
	Transaction inDialog(CallInfo ci, String method, String headers, String contentType, String body, Consumer<SipMessage> handler) {
		// Every request inside a dialog uses the next CSeq; it is also saved as lastSent.
		String text = request(method, ci.remoteTarget, "z9hG4bK" + newId(), from(ci), to(ci), ci.callId, ++ci.cseq, ci.routes, headers, contentType, body);
		ci.lastSent = text;
		String[] hop = dialogHop(ci);
		return start(text, hop, handler);
	}
	/** INVITE with an SDP offer on a free line; the line number, or -1. */
	synchronized int call(int wanted, String target, String headers) {
		int n = freeLine(wanted);
		if (n < 0 || target.trim().length() < 1) return -1;
		SockListener l = this.lines[n];
		// reset() clears the state of the line's previous call before the new dialog is set up.
		l.reset();
		// The video wish is taken once: the engine flag is cleared so that the next call does not
		// inherit it.
		l.videoWanted = this.engine.videoNext;
		l.videoPayload = this.engine.videoPayload;
		this.engine.videoNext = false;
		CallInfo ci = l.callInfo;
		ci.target = target;
		ci.remoteUri = toUri(target);
		ci.remoteTarget = ci.remoteUri;
		ci.localUri = user().length() > 0 ? aor() : "sip:anonymous@" + localIp();
		ci.localTag = newId();
		ci.callId = newId() + "@" + localIp();
		// Both counters start at 1; a redirect later raises both together.
		ci.cseq = ci.inviteCseq = 1;
		this.activeLine = n;
		// The line shows as calling (6) before the INVITE is sent.
		setState(l, 6, ci.peerUser());
		sendInvite(l, headers);
		return n;
	}
	void sendInvite(SockListener l, String headers) {
		CallInfo ci = l.callInfo;
		// Each INVITE, including one sent after a redirect, gets a new branch, which hangup later
		// reuses for its CANCEL.
		ci.inviteBranch = "z9hG4bK" + newId();
		String sdp = l.localSdp(localIp(), "sendrecv");
		ci.inviteText = request("INVITE", ci.remoteTarget, ci.inviteBranch, from(ci), "<" + ci.remoteUri + ">", ci.callId, ci.inviteCseq, null, callContact() + headers, "application/sdp", sdp);
		ci.lastSent = ci.inviteText;
		// The INVITE is not yet in a dialog, so it is routed by nextHop rather than by dialogHop.
		String[] hop = nextHop(ci.remoteTarget);
		start(ci.inviteText, hop, r -> onInviteResponse(l, ci, r, headers));
	}
	/** ci is the dialog of the INVITE, which has ended when the line is free or holds another call. */
	void onInviteResponse(SockListener l, CallInfo ci, SipMessage r, String headers) {
		// The line counts as ended once it was freed or reused for another call, since ci is
		// captured by the lambda.
		boolean ended = l.state == 0 || l.callInfo != ci;
		// After the line has ended, only a 2xx still needs handling, because it creates a dialog
		// that must be closed.
		if (ended && (r.code < 200 || r.code >= 300)) return;
		ci.lastReceived = r.text;
		if (r.code >= 200 && r.code < 300) {
			ci.remoteTag = SipMessage.param(r.get("To"), "tag");
			if (r.get("Contact").length() > 0) ci.remoteTarget = SipMessage.uriOf(r.get("Contact"));
			ci.routes.clear();
			// Record-Route is added in reverse order, because the caller's route set runs opposite
			// to the order in the response.
			for (String rr : r.getAll("Record-Route")) ci.routes.add(0, rr);
			// The ACK is sent before the ended check, so even a call that is about to be closed
			// acknowledges the 2xx.
			ack(ci, r);
			// a 2xx that crossed the CANCEL: the call is confirmed and ended at once (RFC 3261 section 15)
			if (ended) {
				inDialog(ci, "BYE", "", "", "", x -> { });
				return;
			}
			// When the answer's SDP cannot be used, the call is closed at once with a 488 reason.
			if (!l.applyRemoteSdp(r.body)) {
				inDialog(l, "BYE", "Reason: SIP;cause=488;text=\"Not Acceptable Here\"\r\n", "", "", x -> { });
				endCall(l, 18, "488 Not Acceptable Here");
				return;
			}
			l.startMedia();
			ci.connectTime = PhoneCore.now();
			this.engine.connectedCalls++;
			setState(l, 12, ci.peerUser());
			return;
		}
		if (r.code == 180 || r.code == 183) {
			// A 183 with usable SDP starts early media (state 11); otherwise the line rings (8),
			// but only when it is below 8, so a later 180 does not undo early media.
			if (r.code == 183 && r.body.length() > 0 && l.applyRemoteSdp(r.body)) {
				l.startMedia();
				setState(l, 11, r.reason);
			} else if (l.state < 8) {
				setState(l, 8, r.reason);
			}
		} else if ((r.code == 301 || r.code == 302) && r.get("Contact").length() > 0 && ci.inviteCseq < 5) {
			// redirected: call the new destination
			ci.remoteTarget = SipMessage.uriOf(r.get("Contact"));
			ci.remoteUri = ci.remoteTarget;
			ci.inviteCseq++;
			ci.cseq = ci.inviteCseq;
			this.core.sendCommand("REDIRECT," + PhoneCore.intToString(l.index) + "," + ci.remoteTarget);
			sendInvite(l, headers);
		} else if (r.code >= 300) {
			// Busy, declined, forbidden and terminated map to 17; every other final error maps to
			// 18.
			endCall(l, r.code == 486 || r.code == 603 || r.code == 403 || r.code == 487 ? 17 : 18, PhoneCore.intToString(r.code) + " " + r.reason);
		}
	}
	/** The ACK of a 2xx: a new transaction inside the dialog. */
	void ack(CallInfo ci, SipMessage r) {
		// The ACK of a 2xx uses the INVITE's CSeq number taken from the response, a new branch and
		// the dialog's route set.
		String text = request("ACK", ci.remoteTarget, "z9hG4bK" + newId(), from(ci), to(ci), ci.callId, r.cseq(), ci.routes, "", "", "");
		String[] hop = dialogHop(ci);
		send(hop, text);
	}
	/** The ACK of a final error response to an INVITE: same branch and route as the INVITE. */
	void sendAckForError(Transaction t, SipMessage r) {
		SipMessage inv = SipMessage.parse(t.text);
		String[] hop = nextHop(inv.uri);
		// This ACK reuses the branch from the response's Via, which is the INVITE's own branch,
		// and the To with the tag from the response.
		String text = request("ACK", inv.uri, SipMessage.param(r.get("Via"), "branch"), inv.get("From"), r.get("To"), inv.get("Call-ID"), r.cseq(), null, "", "", "");
		send(hop, text);
	}
	/** Ends the call of a line: BYE when connected, CANCEL while calling, a decline while ringing in. */
	synchronized boolean hangup(int n, String reason) {
		// A number below 1 means the active line.
		SockListener l = line(n < 1 ? this.activeLine : n);
		if (l == null || l.state == 0) return false;
		CallInfo ci = l.callInfo;
		String why = reason.length() > 0 ? reason : "Hangup";
		if (l.state >= 12 && l.state <= 14) {
			// A connected call (12 to 14) gets a BYE with an optional Reason header.
			inDialog(l, "BYE", reason.length() > 0 ? "Reason: SIP;text=\"" + reason + "\"\r\n" : "", "", "", x -> { });
			endCall(l, 15, why);
		} else if (ci.incoming) {
			// An incoming call not yet connected is declined with 603 on its INVITE transaction.
			respond(ci.invite, ci.okIp, ci.okPort, 603, "Decline", ci.localTag, "", "", "");
			endCall(l, 17, why);
		} else {
			String[] hop = nextHop(ci.remoteTarget);
			// The CANCEL reuses the INVITE's branch and CSeq number so that the peer matches it to
			// the INVITE; its outcome is ignored.
			String cancel = request("CANCEL", ci.remoteTarget, ci.inviteBranch, from(ci), "<" + ci.remoteUri + ">", ci.callId, ci.inviteCseq, null, "", "", "");
			start(cancel, hop, x -> { });
			endCall(l, 15, why);
		}
		return true;
	}

	// incoming calls
	void onInvite(SipMessage m, String ip, int port) {
		SockListener l = lineOf(m.get("Call-ID"));
		// A known Call-ID makes this a re-INVITE within a call in progress.
		if (l != null) {
			onReInvite(l, m, ip, port);
			return;
		}
		String caller = SipMessage.userOf(m.get("From"));
		if (this.engine.isBlacklisted(caller)) {
			respond(m, ip, port, 403, "Forbidden", newId(), "", "", "");
			this.core.log(3, "EVENT,blacklisted caller rejected " + caller);
			return;
		}
		// With no free line the caller gets 486.
		int n = freeLine(-1);
		if (n < 0) {
			respond(m, ip, port, 486, "Busy Here", newId(), "", "", "");
			return;
		}
		l = this.lines[n];
		l.reset();
		CallInfo ci = l.callInfo;
		ci.incoming = true;
		ci.invite = m;
		ci.inviteText = m.text;
		ci.lastReceived = m.text;
		ci.callId = m.get("Call-ID");
		ci.localTag = newId();
		ci.remoteTag = SipMessage.param(m.get("From"), "tag");
		ci.localUri = SipMessage.uriOf(m.get("To"));
		ci.remoteUri = SipMessage.uriOf(m.get("From"));
		ci.remoteTarget = SipMessage.uriOf(m.get("Contact"));
		ci.target = caller;
		ci.cseq = 1;
		String from = m.get("From");
		// Example: From "\"Desk\" <sip:100@h>" gives Desk; a From that starts with '<' gives an
		// empty display name.
		ci.display = from.indexOf('<') > 0 ? from.substring(0, from.indexOf('<')).replace("\"", "").trim() : "";
		// The callee keeps Record-Route in the order received.
		for (String rr : m.getAll("Record-Route")) ci.routes.add(rr);
		// okIp and okPort record where the INVITE came from; every later response to it and every
		// resend of its 200 go there.
		ci.okIp = ip;
		ci.okPort = port;
		this.lastInvite = m.text;
		// the offer is read at once, so that the peer's video is known while it rings
		l.applyRemoteSdp(m.body);
		// The 100 has no To tag; the 180 has the tag and a Contact, which starts the early dialog.
		respond(m, ip, port, 100, "Trying", "", "", "", "");
		respond(m, ip, port, 180, "Ringing", ci.localTag, callContact(), "", "");
		setState(l, 9, caller);
		this.engine.startRing(l);
	}
	String lastInvite = "";
	/** Answers a ringing line with the SDP answer. */
	synchronized boolean accept(int n) {
		// When no line is ringing, firstRinging gives -1, line(-1) gives null and the call is
		// refused.
		SockListener l = line(n < 1 ? firstRinging() : n);
		if (l == null || l.state != 9) return false;
		CallInfo ci = l.callInfo;
		this.engine.stopRing(l);
		// The offer is applied again at answer time; when it fails, the INVITE is answered with
		// 488 and the line ends.
		if (!l.applyRemoteSdp(ci.invite.body)) {
			respond(ci.invite, ci.okIp, ci.okPort, 488, "Not Acceptable Here", ci.localTag, "", "", "");
			endCall(l, 18, "488 Not Acceptable Here");
			return false;
		}
		String sdp = l.localSdp(localIp(), "sendrecv");
		// The 200 OK is stored in okText, so timers resends it from 500 ms on until the ACK clears
		// it.
		ci.okText = respond(ci.invite, ci.okIp, ci.okPort, 200, "OK", ci.localTag, callContact(), "application/sdp", sdp);
		ci.lastSent = ci.okText;
		ci.connectTime = PhoneCore.now();
		ci.okNext = ci.connectTime + 500;
		ci.okInterval = 500;
		l.startMedia();
		// The answered line becomes active, so later commands with no line number act on it.
		this.activeLine = l.index;
		this.engine.connectedCalls++;
		setState(l, 12, ci.target);
		return true;
	}
	int firstRinging() {
		for (int i = 1; i < this.lines.length; i++) if (this.lines[i].state == 9) return i;
		return -1;
	}
	/** Declines a ringing line with a code and text ("486", "603 Decline", "Busy"). */
	synchronized boolean reject(int n, String reason) {
		SockListener l = line(n < 1 ? firstRinging() : n);
		if (l == null || l.state != 9) return false;
		int code = 486;
		String text = reason.trim();
		if (text.matches("\\d{3}.*")) {
			// Example: "603 Decline" gives code 603 and text "Decline"; "Busy" stays code 486 with
			// the text "Busy"; "480" gives 480 and "Rejected".
			code = PhoneCore.parseIntOr(text.substring(0, 3), 486);
			text = text.substring(3).trim();
		}
		// An empty text is filled from the code: 486 gives Busy Here, 603 gives Decline, any other
		// code gives Rejected.
		if (text.length() < 1) text = code == 486 ? "Busy Here" : code == 603 ? "Decline" : "Rejected";
		this.engine.stopRing(l);
		respond(l.callInfo.invite, l.callInfo.okIp, l.callInfo.okPort, code, text, l.callInfo.localTag, "", "", "");
		endCall(l, 17, PhoneCore.intToString(code) + " " + text);
		return true;
	}
	/** 302 with the destination as Contact. */
	synchronized boolean forward(int n, String destination) {
		SockListener l = line(n < 1 ? firstRinging() : n);
		if (l == null || l.state != 9 || destination.trim().length() < 1) return false;
		this.engine.stopRing(l);
		// The destination goes into the Contact of the 302, so the caller can send its INVITE
		// there.
		respond(l.callInfo.invite, l.callInfo.okIp, l.callInfo.okPort, 302, "Moved Temporarily", l.callInfo.localTag, "Contact: <" + toUri(destination) + ">\r\n", "", "");
		endCall(l, 17, "302 Forwarded to " + destination);
		return true;
	}
	void onCancel(SipMessage m, String ip, int port) {
		SockListener l = lineOf(m.get("Call-ID"));
		// Only an incoming call that is still ringing (9) can be cancelled; any other CANCEL gets
		// 481.
		if (l == null || !l.callInfo.incoming || l.state != 9) {
			respond(m, ip, port, 481, "Call/Transaction Does Not Exist", newId(), "", "", "");
			return;
		}
		respond(m, ip, port, 200, "OK", l.callInfo.localTag, "", "", "");
		// The CANCEL gets its own 200, and then the INVITE it refers to is finished with 487.
		respond(l.callInfo.invite, l.callInfo.okIp, l.callInfo.okPort, 487, "Request Terminated", l.callInfo.localTag, "", "", "");
		this.engine.stopRing(l);
		endCall(l, 15, "Cancelled");
	}
	void onBye(SipMessage m, String ip, int port) {
		SockListener l = lineOf(m.get("Call-ID"));
		if (l == null) {
			respond(m, ip, port, 481, "Call/Transaction Does Not Exist", newId(), "", "", "");
			return;
		}
		l.callInfo.lastReceived = m.text;
		respond(m, ip, port, 200, "OK", "", "", "", "");
		// The text parameter of the peer's Reason header, when present, becomes the end reason.
		String reason = SipMessage.param(m.get("Reason"), "text");
		endCall(l, 15, reason.length() > 0 ? reason : "Remote hangup");
	}
	/** Hold (sendonly) or resume (sendrecv) by re-INVITE. */
	synchronized boolean hold(int n, boolean on) {
		SockListener l = line(n < 1 ? this.activeLine : n);
		if (l == null || l.state < 12 || l.state > 14) return false;
		// Hold offers sendonly and resume offers sendrecv; isHeld reads the direction from the
		// local and remote SDP.
		String sdp = l.localSdp(localIp(), on ? "sendonly" : "sendrecv");
		l.callInfo.lastSent = sdp;
		inDialog(l, "INVITE", callContact(), "application/sdp", sdp, r -> {
			if (r.code < 200) return;
			if (r.code < 300) {
				ack(l.callInfo, r);
				l.applyRemoteSdp(r.body);
				// The state after the answer comes from both directions, so a peer that holds the
				// call also shows as 13.
				setState(l, isHeld(l) ? 13 : 12, on ? "hold" : "resume");
			} else {
				// On failure the local SDP is built again with the direction from before the
				// request.
				l.localSdp(localIp(), on ? "sendrecv" : "sendonly");
			}
		});
		return true;
	}
	boolean isHeld(SockListener l) {
		// A call counts as held when the local side is not sendrecv or the peer sends only or is
		// inactive.
		return !l.localDirection.equals("sendrecv") || l.remoteDirection.equals("sendonly") || l.remoteDirection.equals("inactive");
	}
	/** Blind transfer of a call by REFER. */
	synchronized boolean transfer(int n, String target) {
		SockListener l = line(n < 1 ? this.activeLine : n);
		if (l == null || l.state < 12 || l.state > 14 || target.trim().length() < 1) return false;
		inDialog(l, "REFER", "Refer-To: <" + toUri(target) + ">\r\nReferred-By: <" + l.callInfo.localUri + ">\r\n" + callContact(), "", "", r -> {
			// Only failures are reported; progress arrives later as NOTIFYs handled in onNotify.
			if (r.code >= 300) this.core.sendCommand("TRANSFER," + PhoneCore.intToString(l.index) + "," + PhoneCore.intToString(r.code));
		});
		return true;
	}
	/** The transferee: accepts the REFER, calls the new target and reports by NOTIFY. */
	void onRefer(SipMessage m, String ip, int port) {
		SockListener l = lineOf(m.get("Call-ID"));
		String target = SipMessage.uriOf(m.get("Refer-To"));
		if (l == null || target.length() < 1) {
			// An unknown dialog gets 481 and a REFER without a usable Refer-To gets 400.
			respond(m, ip, port, l == null ? 481 : 400, l == null ? "Call/Transaction Does Not Exist" : "Bad Request", "", "", "", "");
			return;
		}
		respond(m, ip, port, 202, "Accepted", "", callContact(), "", "");
		// The transferor is told at once that the new call is being tried, and a final NOTIFY
		// follows from setState.
		inDialog(l, "NOTIFY", "Event: refer\r\nSubscription-State: active;expires=60\r\n" + callContact(), "message/sipfrag;version=2.0", "SIP/2.0 100 Trying", x -> { });
		int n = call(-1, target, "Referred-By: " + m.get("Referred-By") + "\r\n");
		// The link makes setState send the final sipfrag and hang up this call once the new one
		// connects; when no line was free, there is no link.
		if (n > 0) this.lines[n].callInfo.referLine = l.index;
		this.core.sendCommand("TRANSFER," + PhoneCore.intToString(l.index) + ",REFER," + target);
	}
	/** Calls the recipient and joins it with the current call once it answers. */
	synchronized boolean conf(String target) {
		int current = this.activeLine;
		// A conference needs a connected active call to join the new call with.
		if (this.lines[current].state < 12 || this.lines[current].state > 14) return false;
		int n = call(-1, target, "");
		if (n < 0) return false;
		this.lines[n].callInfo.confLine = current;
		return true;
	}

	// chat, presence and subscriptions
	/** MESSAGE to the peer of a line; the failure of an unknown user comes as CHATFAILED. */
	synchronized boolean message(String target, String contentType, String body) {
		if (target.trim().length() < 1) return false;
		String uri = toUri(target);
		String[] hop = nextHop(uri);
		// Each MESSAGE is sent outside any dialog, with a new Call-ID, a new tag and CSeq 1.
		String text = request("MESSAGE", uri, "z9hG4bK" + newId(), "<" + aor() + ">;tag=" + newId(), "<" + uri + ">", newId(), 1, null, "", contentType, body);
		start(text, hop, r -> {
			if (r.code >= 300) this.core.sendCommand("CHATFAILED,-1," + SipMessage.userOf("<" + uri + ">") + "," + PhoneCore.intToString(r.code) + " " + r.reason);
		});
		return true;
	}
	/** An event state published by this account: its entity tag (RFC 3903), the expiry asked for and when it is refreshed. */
	class Publication {
		String etag = "";
		int expires = 0;
		long refresh = 0L;
	}
	final LinkedHashMap<String, Publication> publications = new LinkedHashMap<String, Publication>();
	/** PUBLISH of an event state of the own account; once published, a new state (or a refresh, without body) names its entity tag. */
	synchronized boolean publish(String event, String contentType, String body, int expires) {
		// One Publication per event name is kept, so its entity tag carries over from one PUBLISH
		// to the next.
		Publication p = this.publications.computeIfAbsent(event, e -> new Publication());
		p.expires = expires;
		// refresh is zeroed so timers does not send again while this request is pending.
		p.refresh = 0L;
		String text = request("PUBLISH", aor(), "z9hG4bK" + newId(), "<" + aor() + ">;tag=" + newId(), "<" + aor() + ">", newId(), 1, null,
				"Event: " + event + "\r\nExpires: " + PhoneCore.intToString(expires) + "\r\n" + (p.etag.length() > 0 ? "SIP-If-Match: " + p.etag + "\r\n" : ""), contentType, body);
		String[] hop = nextHop(aor());
		start(text, hop, r -> {
			if (r.code >= 300) {
				// After a failure the entity tag is dropped, so the next PUBLISH starts a new
				// publication.
				p.etag = "";
				this.core.log(2, "WARNING,publish failed " + PhoneCore.intToString(r.code));
			} else if (r.code >= 200) {
				p.etag = r.get("SIP-ETag");
				// The renewal uses the Expires header the server granted, or the time asked for
				// when the header is missing.
				p.refresh = refreshAt(PhoneCore.parseIntOr(r.get("Expires"), expires));
			}
		});
		return true;
	}
	/**
	 * Each subscription is a CallInfo used as a dialog; its target field holds the event name.
	 */
	final ArrayList<CallInfo> subscriptions = new ArrayList<CallInfo>();
	/** SUBSCRIBE to an event of a user; NOTIFYs arrive in onNotify. */
	synchronized boolean subscribe(String user, String event, String accept) {
		if (user.trim().length() < 1 || server().length() < 1) return false;
		CallInfo ci = new CallInfo();
		ci.target = event;
		ci.remoteUri = toUri(user);
		ci.remoteTarget = ci.remoteUri;
		ci.localUri = aor();
		ci.localTag = newId();
		ci.callId = newId() + "@" + localIp();
		this.subscriptions.add(ci);
		String[] hop = nextHop(ci.remoteUri);
		ci.lastSent = request("SUBSCRIBE", ci.remoteUri, "z9hG4bK" + newId(), from(ci), "<" + ci.remoteUri + ">", ci.callId, ci.cseq, null,
				"Event: " + event + "\r\nAccept: " + accept + "\r\nExpires: 3600\r\n" + callContact(), "", "");
		start(ci.lastSent, hop, onSubscribeResponse(ci));
		return true;
	}
	/** A failed SUBSCRIBE is reported; a granted one is renewed before it ends. */
	Consumer<SipMessage> onSubscribeResponse(CallInfo ci) {
		return r -> {
			if (r.code >= 300) this.core.sendCommand("SUBSCRIBEFAILED,-1," + ci.peerUser() + "," + ci.target + "," + PhoneCore.intToString(r.code));
			else if (r.code >= 200) ci.refreshTime = refreshAt(PhoneCore.parseIntOr(r.get("Expires"), 3600));
		};
	}
	/** Ends every subscription (SUBSCRIBE with Expires: 0 inside it). */
	synchronized boolean unsubscribe() {
		for (CallInfo ci : this.subscriptions) {
			// A SUBSCRIBE with Expires 0 is sent only to subscriptions that became dialogs through
			// a NOTIFY; the whole list is cleared either way.
			if (ci.remoteTag.length() > 0) inDialog(ci, "SUBSCRIBE", "Event: " + ci.target + "\r\nExpires: 0\r\n" + callContact(), "", "", x -> { });
		}
		boolean any = !this.subscriptions.isEmpty();
		this.subscriptions.clear();
		return any;
	}
	/** NOTIFY of a subscription (presence, dialog, message-summary) or of a REFER; each becomes an event. */
	void onNotify(SipMessage m, String ip, int port) {
		respond(m, ip, port, 200, "OK", "", "", "", "");
		// Example: "Presence;id=7" gives "presence".
		String event = m.get("Event").split(";")[0].trim().toLowerCase();
		SockListener l = lineOf(m.get("Call-ID"));
		if (event.equals("refer") && l != null) {
			// The status code of the sipfrag body is reported, e.g. "SIP/2.0 200 OK" gives 200.
			this.core.sendCommand("TRANSFER," + PhoneCore.intToString(l.index) + "," + this.core.valueBetween(m.body, "SIP/2.0 ", " ", false));
			return;
		}
		CallInfo sub = null;
		// The last subscription with a matching Call-ID wins.
		for (CallInfo ci : this.subscriptions) if (ci.callId.equals(m.get("Call-ID"))) sub = ci;
		String user = SipMessage.userOf(m.get("From"));
		if (sub != null && sub.remoteTag.length() < 1) {
			// the first NOTIFY makes the subscription a dialog
			sub.remoteTag = SipMessage.param(m.get("From"), "tag");
			if (m.get("Contact").length() > 0) sub.remoteTarget = SipMessage.uriOf(m.get("Contact"));
			for (String rr : m.getAll("Record-Route")) sub.routes.add(rr);
		}
		// A NOTIFY with an empty body only sets up the dialog.
		if (m.body.trim().length() < 1) return;
		if (event.equals("presence") && m.body.contains("<presence")) {
			String basic = this.core.valueBetween(m.body, "<basic>", "</basic>", true).trim();
			String note = this.core.valueBetween(m.body, "<note>", "</note>", true).trim();
			if (basic.length() > 0) {
				// The note falls back to the basic status when it is empty.
				this.engine.presence.put(user, new String[] { basic, note.length() > 0 ? note : basic });
				this.core.sendCommand("PRESENCE,-1," + user + "," + basic + "," + this.core.sanitize(note));
				return;
			}
		} else if (event.equals("dialog") && m.body.contains("<dialog-info")) {
			// a user is in a call while any of its dialogs is confirmed, ringing while one is early
			String states = m.body.replaceAll("(?s)<state[^>]*>\\s*(\\w+)\\s*</state>|<[^>]*>|[^<]+", "$1,");
			// The replace keeps the text of each state element followed by a comma and turns other
			// tags and text into bare commas; e.g. "<state>confirmed</state>" leaves "confirmed,".
			this.core.sendCommand("BLF,-1," + user + "," + (states.contains("confirmed") ? "incall" : states.matches("(?s).*(early|proceeding|trying).*") ? "ringing" : "idle"));
			return;
		} else if (event.equals("message-summary") && m.body.toLowerCase().contains("messages-waiting:")) {
			String waiting = this.core.valueBetween(m.body, "Messages-Waiting:", "\n", true).trim();
			// Example: "2/8 (0/2)" is split on slash, space and parenthesis into 2, 8, …, which
			// gives 2 new and 8 old messages.
			String[] counts = this.core.valueBetween(m.body, "Voice-Message:", "\n", true).trim().split("[/ (]");
			this.core.sendCommand("VOICEMAIL,-1," + user + "," + waiting + "," + counts[0] + "," + (counts.length > 1 ? counts[1] : "0"));
			return;
		}
		// A presence body without a basic status also ends here.
		this.core.log(2, "WARNING,notify body not understood from " + user + " " + event);
	}

	/** A new offer inside a call: the answer follows the peer's direction. */
	void onReInvite(SockListener l, SipMessage m, String ip, int port) {
		l.callInfo.lastReceived = m.text;
		if (!l.applyRemoteSdp(m.body)) {
			respond(m, ip, port, 488, "Not Acceptable Here", "", "", "", "");
			return;
		}
		// The answer mirrors the peer: sendonly is answered recvonly, inactive is answered
		// inactive, and anything else is answered sendrecv.
		String dir = l.remoteDirection.equals("sendonly") ? "recvonly" : l.remoteDirection.equals("inactive") ? "inactive" : "sendrecv";
		CallInfo ci = l.callInfo;
		// The 200 is stored in okText, and its address and timer are reset, so timers resends it
		// until the ACK arrives.
		ci.okText = respond(m, ip, port, 200, "OK", "", callContact(), "application/sdp", l.localSdp(localIp(), dir));
		ci.okIp = ip;
		ci.okPort = port;
		ci.okNext = PhoneCore.now() + 500;
		ci.okInterval = 500;
		// The detail of the STATUS event is the direction that was answered.
		setState(l, isHeld(l) ? 13 : 12, dir);
	}
}
