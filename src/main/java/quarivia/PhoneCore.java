/*
 * Holds the shared state and helpers of one phone stack: a settings store, filtered logging, an
 * event queue, and helpers for time, strings, addresses, files and native libraries. attach makes
 * a core the static instance that getInstance and logFatal use. Settings are read under a lock on
 * the map, and events flow in through sendCommand and out through pollEvent. Packets can be
 * XOR-encoded with four random keys chosen per instance, or encrypted with AES/CTR under
 * encryptionKey; decode and decrypt reverse what encode and encrypt write.
 */
package quarivia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Shared state and helpers of one stack: settings, logging, the event queue, time, string,
 * address, file and library loading helpers, and the packet encoding used by UdpEndpoint.
 */
public class PhoneCore {
	/**
	 * Set only by attach, so it is null until the first attach and afterwards points to the core
	 * attached last.
	 */
	private static PhoneCore instance = null;
	/**
	 * One generator serves the key bytes, random() and every encryption IV.
	 */
	static final SecureRandom rnd = new SecureRandom();

	public static boolean defaultStopFlag = false, encodePackets = false, recordLocalIp = true, tunnelMedia = false, systemLoadAllowed = true, webLoadAllowed = true;
	public static int defaultPushType = 1, counter = 0, stunLevel = 1, p2pDiscovery = 0, p2pEncryption = 0, protocolLevel = 1;
	public static String fcmClientId = "", fcmGateway = "", packageName = "", encryptedHost = "", llcaKey = "";
	public static long udpRetryInterval = 5000L, totalBytesReceived = 0L;

	public Engine engine = null;
	/**
	 * Keys are always trimmed and lowercased before lookup, and readers synchronize on this map,
	 * so writers must use the same lock and the same key form.
	 */
	public final LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
	/**
	 * The queue is unbounded, so sendCommand never blocks and events pile up when no one polls.
	 */
	public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Guarded by its own monitor; it grows only while logCollect is above zero and is emptied by
	 * reset.
	 */
	public final ArrayList<String> pendingLogs = new ArrayList<String>();
	public final Object initLock = new Object();
	public Tunnel tunnel = null;
	public UdpEndpoint tunnelEndpoint = null;
	public byte[] encryptionKey = null;

	/**
	 * With logLevel 3, only messages of level 0 to 3 pass log; a larger number means more detail.
	 */
	public int logLevel = 3, debugLevel = 3, eventLevel = 5, logCollect = 0, audioRoute = 4, speakerMode = 1, callState = 0, holdState = 0;
	public int connType = 0, bindCount = 0, cacheIndex = 0, dtxSupport = 0, duplicateSends = 0, fecRecoveries = 0, hostEncryption = 0;
	public int forcedMode = 0, forcedBitrate = -1, forcedBandwidth = -1, forcedComplexity = -1, forcedDtx = -1, forcedFec = -1;
	public int forcedPacketLoss = -1, forcedSampleRate = -1, forcedVbr = -1, opusStatus = 0, opusWebSource = 0;
	public int ignoredPort = 0, keepAliveMode = 0, lastPushState = 0, pushState = 0, pushMode = 0, llcaId = 0, llcaFValue = -1, llcaSValue = -1, llcaTValue = -1;
	public int maxLocalAddrProbes = 3, networkUnreachable = 0, publicPort = 0, skippedPackets = 0, socketTimeout = 0, stunPreference = 0;
	public int stunPublicPort = 0, stunState = 0, trafficClass = 0;
	/**
	 * marker is what encode writes first, and isEncoded also accepts 46 so packets headed with
	 * that value still match after marker is changed.
	 */
	public byte key1, key2, key3, key4, marker = 46;
	public boolean accessDenied, debugMode, encV2, encryptionEnabled, fastPoll, idle, initFailed, p2pFound, quietMode;
	public boolean shuttingDown, signalingReceived, simulateLoss, tunnelMode, use32BitJnlib;
	public long mainThreadId, bytesIn, duplicatePauseTime, keepAliveInterval, keepAliveReplies, lastActivityTime, lastDisconnectTime;
	public long lastReceiveTime, lastSendError, lastSendErrorLog, lastSignalingTime, opusToken, startTime, timestamp;
	public String domain = "", defaultUrl = "", fallbackUrl = "", lastFile = "", lastLocalAddress = "", libCacheDir = "", libExtensionOverride = "";
	public String localAddress = "", boundLocalAddress = "", publicIp = "", stunPublicIp = "", stunServer = "", lastState = "";
	public String pathSeparator = File.separator, userAgent = "quarivia 1.0", addresses = ",";

	/**
	 * Each core gets its own four random key bytes, so an encoded packet is recognised only by a
	 * core holding the same keys.
	 */
	public PhoneCore() {
		byte[] k = new byte[4];
		rnd.nextBytes(k);
		// SockData writes its headers with the four keys, UdpEndpoint and isEncoded check them
		key1 = k[0]; key2 = k[1]; key3 = k[2]; key4 = k[3];
	}

	/**
	 * Besides storing the engine, this makes the core the static instance, so a later attach of
	 * another core replaces it.
	 */
	public void attach(Engine e) {
		this.engine = e;
		instance = this;
	}
	public static PhoneCore getInstance() {
		return instance;
	}

	// settings
	public String getParameter(String name, String def) {
		synchronized (settings) {
			// A null name throws NullPointerException; " WorkDir" finds the entry stored as
			// "workdir".
			String v = settings.get(name.trim().toLowerCase());
			return v == null ? def : v;
		}
	}
	public int getIntParameter(String name, int def) {
		// A missing setting reads as "", which fails parsing and gives def; " 42 " gives 42
		// because parseIntOr trims.
		return parseIntOr(getParameter(name, ""), def);
	}
	/** Settings known only by number are kept in the same store under that number. */
	public int getIntSetting(int id) {
		// Id 7 reads the setting named "7" and gives 0 when it is absent or not a number.
		return getIntParameter(intToString(id), 0);
	}
	public String getStringSetting(int id) {
		return getParameter(intToString(id), "");
	}
	public String workdir() {
		// Falls back to the JVM working directory and creates the directory on every call,
		// ignoring whether mkdirs succeeds.
		String w = getParameter("workdir", System.getProperty("user.dir"));
		new File(w).mkdirs();
		return w;
	}
	public String expand(String path) {
		// An empty or absolute path comes back unchanged, while "a.log" becomes workdir,
		// separator, "a.log".
		if (path.length() < 1 || new File(path).isAbsolute()) return path;
		return workdir() + pathSeparator + path;
	}

	// logging and events
	public void log(int level, String msg) {
		// Messages with a level above logLevel are dropped before a timestamp is made.
		if (level > this.logLevel) return;
		String line = dateTime() + "," + msg;
		if (this.logCollect > 0) synchronized (pendingLogs) { pendingLogs.add(line); }
		if (this.debugMode) System.err.println(line);
	}
	public void logImmediate(int level, String msg, boolean flush) { log(level, msg); }
	public void debugLog(String msg) { log(5, "EVENT," + msg); }
	public void logError(int level, String msg, Throwable t) { log(level, "ERROR," + msg + " " + t); }
	public void logException(int level, String msg, Throwable t) { log(level, "WARNING," + msg + " " + t); }
	/**
	 * Static so it can be called before any core exists, in which case it prints to stderr.
	 */
	public static void logFatal(String msg) {
		if (instance != null) instance.log(0, "ERROR," + msg); else System.err.println(msg);
	}
	public void applyLogLevel() {
		this.debugLevel = this.logLevel;
		// A log level of 10 or more turns on debugMode, which makes log also print every passing
		// line to stderr.
		this.debugMode = this.logLevel >= 10;
	}
	public void sendCommand(String event) {
		// The event is queued before logging, so it reaches pollEvent even when the log line is
		// filtered out.
		events.add(event);
		log(5, "EVENT,event " + event);
	}
	public String pollEvent(long waitMs) {
		try {
			// A wait of zero or less polls without blocking; a timeout, like an interrupt below,
			// is reported as "".
			String e = waitMs > 0 ? events.poll(waitMs, TimeUnit.MILLISECONDS) : events.poll();
			return e == null ? "" : e;
		} catch (InterruptedException ie) {
			return "";
		}
	}
	public void beginTask(String name) { log(6, "EVENT,task " + name); }
	public void markState(String state) { this.lastState = state; }
	public void registerThread(String name) { log(7, "EVENT,thread " + name + " " + Thread.currentThread().getName()); }
	public void notifyIdle(String from) { log(6, "EVENT,network idle " + from); }
	public void notifyActive(String from) { log(6, "EVENT,network active " + from); }
	public void notifyMedia(String from) { log(5, "EVENT,media flowing " + from); }
	public void notifyVideo(String from) { log(5, "EVENT,video flowing " + from); }
	public void onNetworkError() { this.lastDisconnectTime = now(); }
	public boolean setIdle(boolean enabled, int level) {
		this.idle = enabled;
		// The level is capped at 5, so the idle change is logged whenever logLevel is 5 or more.
		log(level > 5 ? 5 : level, "EVENT,idle " + boolToString(enabled));
		return true;
	}
	/**
	 * Clears queued events, collected logs and the error flags, but leaves settings, keys and
	 * counters as they are.
	 */
	public void reset() {
		events.clear();
		synchronized (pendingLogs) { pendingLogs.clear(); }
		this.networkUnreachable = 0;
		this.accessDenied = false;
		this.initFailed = false;
		log(3, "EVENT,reset");
	}

	// state
	public boolean isInCall() {
		// Each link is checked for null, and a call counts only when mainthread reports a value
		// above zero.
		return engine != null && engine.mainthread != null && engine.mainthread.isInCall() > 0;
	}
	/**
	 * True when signaling was seen within the last 30 seconds; with lastSignalingTime still 0 it
	 * is false.
	 */
	public boolean isSignalingActive() { return now() - this.lastSignalingTime < 30000L; }
	public boolean isSlowPoll() { return this.idle; }
	public boolean isDirectMode() { return !this.tunnelMode; }
	public static boolean keepAliveOptional() { return false; }
	public int getPushMode() { return this.pushMode; }
	public boolean hasGateway() { return fcmGateway.length() > 0; }
	/** 1 and 2 push directly, 3 goes through the gateway when one is set; no token turns push off. */
	public void setPushMode(int mode) {
		// Mode 0 gives 0, and so does mode 1 or 2 without fcmClientId; mode 3 gives 2 when
		// fcmGateway is set and 1 otherwise; mode 2 with a client id gives 1.
		if (mode < 1 || (fcmClientId.length() < 1 && mode != 3)) this.pushMode = 0;
		else this.pushMode = mode == 3 ? (hasGateway() ? 2 : 1) : 1;
	}
	/**
	 * Four processors give a score of 10000.
	 */
	public int getCpuScore() { return Runtime.getRuntime().availableProcessors() * 2500; }

	// numbers and strings
	public static String intToString(int i) { return Integer.toString(i); }
	public static String longToStr(long l) { return Long.toString(l); }
	public static String boolToString(boolean b) { return b ? "true" : "false"; }
	public static int stringToInt(String s) { return parseIntOr(s, 0); }
	public static int parseIntOr(String s, int def) {
		// Catching Throwable also turns a null string into def.
		try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; }
	}
	public static byte[] toBytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
	public static String bytesToStr(byte[] b, int off, int len) { return new String(b, off, len, StandardCharsets.UTF_8); }
	/**
	 * The result runs from min up to max - 1, so random(1, 126) gives 1 to 125; when max is not
	 * above min the result is min.
	 */
	public int random(int min, int max) { return min + rnd.nextInt(Math.max(1, max - min)); }
	public String replaceToken(String s, String token, String value) { return s.replace(token, value); }
	/** Text before sep; when sep is missing, "" if emptyIfMissing is set, else the whole text. */
	public String substringBefore(String s, String sep, boolean emptyIfMissing) {
		int i = s.indexOf(sep);
		// For "host:5060" with ":" the result is "host"; for "host" it is "" or "host", depending
		// on the flag.
		return i >= 0 ? s.substring(0, i) : (emptyIfMissing ? "" : s);
	}
	/** Text between start and end (or the end of s); ignoreCase matches the markers in any case. */
	public String valueBetween(String s, String start, String end, boolean ignoreCase) {
		// Positions found in the lowercased copy are used to cut the original s, which holds while
		// lowercasing keeps the length.
		String h = ignoreCase ? s.toLowerCase() : s;
		int i = h.indexOf(ignoreCase ? start.toLowerCase() : start);
		if (i < 0) return "";
		i += start.length();
		int j = h.indexOf(ignoreCase ? end.toLowerCase() : end, i);
		// valueBetween("a=1;b", "a=", ";", false) gives "1", and with no ";" it gives "1b".
		return j < 0 ? s.substring(i) : s.substring(i, j);
	}
	/** Event fields are comma separated, so commas and line breaks become spaces. */
	public String sanitize(String s) {
		return s == null ? "" : s.replace(',', ' ').replace('\r', ' ').replace('\n', ' ');
	}
	public static String md5Hex(String s) { return digestHex("MD5", toBytes(s)); }
	/** The digest of data in lowercase hex; "" when the algorithm is missing. */
	public static String digestHex(String algorithm, byte[] data) {
		try {
			StringBuilder b = new StringBuilder();
			// Every byte becomes two hex digits, so 0x0f gives "0f" and an MD5 digest gives 32
			// characters.
			for (byte x : MessageDigest.getInstance(algorithm).digest(data)) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	// time
	public static long now() { return System.currentTimeMillis(); }
	public static long currentTimestamp() { return System.currentTimeMillis() / 1000L; }
	public static void sleepMs(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
	 */
	public static String dateTime() { return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); }
	public static String dateOnly() { return new SimpleDateFormat("yyyyMMdd").format(new Date()); }
	public static String timeOnly() { return new SimpleDateFormat("HHmmss").format(new Date()); }
	/**
	 * 1234 ms gives "1.2s", because the tenths are cut off and not rounded.
	 */
	public String formatDuration(long ms) { return longToStr(ms / 1000L) + "." + longToStr(ms % 1000L / 100L) + "s"; }

	// addresses
	public boolean isValidIp(String ip) {
		String[] p = ip.split("\\.", -1);
		if (p.length != 4) return false;
		for (String x : p) if (x.length() < 1 || x.length() > 3 || parseIntOr(x, -1) < 0 || parseIntOr(x, -1) > 255) return false;
		return true;
	}
	public String formatAddress(InetAddress a) { return a == null ? "" : a.getHostAddress(); }
	public String defaultLocalAddress() { return getParameter("localaddress", "127.0.0.1"); }
	public InetAddress resolve(String host) throws Exception { return InetAddress.getByName(host); }
	public String lookupHost(String host) {
		try { return resolve(host).getHostAddress(); } catch (Throwable e) { return ""; }
	}
	public void addAddress(String a) {
		if (addresses.indexOf("," + a + ",") < 0) addresses += a + ",";
	}
	public boolean isServerAddress(String ip) {
		return ip.equals(substringBefore(getParameter("serveraddress", ""), ":", false));
	}
	public int receiveBufferSize() { return 262144; }
	public int sendBufferSize() { return 262144; }
	public boolean isRtp(byte[] d, int len, boolean strict) {
		// The top two bits must be version 2; strict mode also requires a payload type (marker bit
		// masked) below 35 or from 96 upward.
		return len >= 12 && (d[0] & 0xC0) == 0x80 && (!strict || (d[1] & 0x7F) < 35 || (d[1] & 0x7F) >= 96);
	}

	// files and libraries
	public boolean deleteFile(String path) { return new File(path).delete(); }
	public boolean copyFile(String from, String to) {
		try { Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING); return true; } catch (Throwable e) { logException(4, "copy " + from, e); return false; }
	}
	public boolean isFileUsable(String path, int minSize) { File f = new File(path); return f.isFile() && f.length() >= minSize; }
	public boolean isFileLocked(String path) { return new File(path + ".lock").exists(); }
	public String withExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		// A dot counts only after the last separator, so "a.txt" gives "a.ext" and "dir.v/file"
		// gives "dir.v/file.ext".
		return (dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + "." + ext;
	}
	public URL toUrl(String s) throws Exception { return new URL(s); }
	public void ensureTls() { System.setProperty("https.protocols", "TLSv1.2,TLSv1.3"); }
	public static boolean is32Bit() { return "32".equals(System.getProperty("sun.arch.data.model")); }
	public boolean isMacOs() { return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); }
	public String libExtension() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.startsWith("win") ? "dll" : isMacOs() ? "dylib" : "so";
	}
	public boolean isWebLoadEnabled(int source) { return source > 0 && webLoadAllowed && getLibraryBaseUrl().length() > 0; }
	public String getLibraryBaseUrl() { return getParameter("libraryurl", ""); }
	/** Loads a downloaded or cached native library only when its SHA-256 (hex) is parameter libraryhash. */
	public void loadVerified(String path) throws Exception {
		// The whole file is read into memory to hash it.
		String hash = digestHex("SHA-256", Files.readAllBytes(new File(path).toPath()));
		// An empty hash or a libraryhash that is missing or different throws before System.load
		// runs.
		if (hash.length() < 1 || !hash.equalsIgnoreCase(getParameter("libraryhash", "").trim())) throw new SecurityException("SHA-256 of " + path + " is not libraryhash");
		System.load(path);
	}
	/**
	 * Names of bundled libraries already loaded, guarded by their own monitor in loadFromBundle.
	 */
	static final java.util.HashSet<String> loaded = new java.util.HashSet<String>();
	public boolean loadFromSystem(String name) {
		try { System.loadLibrary(name); return true; } catch (Throwable e) { log(5, "EVENT,no system library " + name); return false; }
	}
	/** Loads lib{name} from the class path (copied to a temporary file, as it may sit in a jar) once. */
	public boolean loadFromBundle(String name) {
		String file = "lib" + name + "." + libExtension();
		// Holding the lock across the check, the copy and the load keeps two threads from loading
		// the same library twice.
		synchronized (loaded) {
		if (loaded.contains(file)) return true;
		try (InputStream in = PhoneCore.class.getResourceAsStream("/" + file)) {
			if (in == null) return false;
			// System.load needs a real file, and deleteOnExit removes the copy when the JVM exits.
			File tmp = File.createTempFile("lib" + name, "." + libExtension());
			tmp.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(tmp)) { in.transferTo(out); }
			System.load(tmp.getAbsolutePath());
			// add returns true because the name was just confirmed absent.
			return loaded.add(file);
		} catch (Throwable e) {
			logException(4, "load " + file, e);
			return false;
		}
		}
	}

	// packet encoding: a 6 byte header (marker, random r, r xor the four byte keys), payload xor r
	public boolean isEncoded(byte[] d, int len) {
		// Byte 1 is the random r and bytes 2 to 5 must equal r XOR each key; len above 6 means at
		// least one payload byte.
		return len > 6 && (d[0] == 46 || d[0] == marker) && d[2] == (byte) (d[1] ^ key1) && d[3] == (byte) (d[1] ^ key2)
				&& d[4] == (byte) (d[1] ^ key3) && d[5] == (byte) (d[1] ^ key4);
	}
	public int encode(byte[] dst, int off, byte[] src, int len, boolean header) {
		// r is 1 to 125, so it is never zero and always changes the payload.
		byte r = (byte) random(1, 126);
		int i = off;
		if (header) {
			dst[i++] = marker; dst[i++] = r;
			dst[i++] = (byte) (r ^ key1); dst[i++] = (byte) (r ^ key2); dst[i++] = (byte) (r ^ key3); dst[i++] = (byte) (r ^ key4);
		} else {
			// Without a header the payload is XORed with key1 alone; the return value is len, or
			// len + 6 with a header.
			r = key1;
		}
		for (int k = 0; k < len; k++) dst[i++] = (byte) (src[k] ^ r);
		return i - off;
	}
	/** Restores an encoded packet: UdpEndpoint's (header, payload xor r) or SockData's (header, payload xor key1, header). */
	public int decode(byte[] dst, int off, byte[] src, int len) {
		// Four fixed leading bytes mark the other header form, which is 4 bytes long and also
		// repeated after the payload.
		boolean fixedHeader = len >= 8 && src[0] == 68 && src[1] == 97 && src[2] == 54 && src[3] == 65;
		// Data with neither header is copied unchanged, so callers can decode any packet.
		if (!fixedHeader && !isEncoded(src, len)) {
			System.arraycopy(src, 0, dst, off, len);
			return len;
		}
		int head = fixedHeader ? 4 : 6;
		// The last six bytes are checked as a trailing header; copyOfRange pads one zero byte past
		// the end so the check sees length 7 and passes its len > 6 test.
		boolean wrapped = fixedHeader || (len >= 12 && isEncoded(java.util.Arrays.copyOfRange(src, len - 6, len + 1), 7));
		// A 20-byte packet with a 6-byte header front and back carries 8 payload bytes.
		int n = len - head - (wrapped ? head : 0);
		byte x = wrapped ? key1 : src[1];
		// A wrapped payload of 4 bytes or fewer is copied without XOR; otherwise each byte is
		// XORed with key1 or with r.
		for (int k = 0; k < n; k++) dst[off + k] = wrapped && n <= 4 ? src[head + k] : (byte) (src[head + k] ^ x);
		return n;
	}

	// encryption: "QE" + 16 byte IV + AES/CTR of the payload with a key made from encryptionKey
	public boolean isEncrypted(byte[] d, int len) { return len > 18 && d[0] == 'Q' && d[1] == 'E'; }
	/**
	 * The key is hashed with MD5 to 16 bytes, so AES uses a 128-bit key whatever the length of
	 * encryptionKey.
	 */
	static Cipher cipher(byte[] key, int mode, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"), new IvParameterSpec(iv));
		return c;
	}
	public int encrypt(byte[] src, int len, byte[] dst) {
		try {
			byte[] iv = new byte[16];
			rnd.nextBytes(iv);
			dst[0] = 'Q'; dst[1] = 'E';
			System.arraycopy(iv, 0, dst, 2, 16);
			// CTR mode adds no padding, so the result is len + 18: the prefix, the IV and a
			// ciphertext as long as the input.
			return 18 + cipher(this.encryptionKey, Cipher.ENCRYPT_MODE, iv).doFinal(src, 0, len, dst, 18);
		} catch (Throwable e) {
			logError(3, "encrypt", e);
			// 0 is returned on any failure, including a null encryptionKey.
			return 0;
		}
	}
	public int decrypt(byte[] src, int len, byte[] dst) { return decrypt(this.encryptionKey, src, len, dst); }
	int decrypt(byte[] key, byte[] src, int len, byte[] dst) {
		try {
			byte[] iv = new byte[16];
			System.arraycopy(src, 2, iv, 0, 16);
			// The IV is taken from bytes 2 to 17 and the plaintext length is len - 18.
			return cipher(key, Cipher.DECRYPT_MODE, iv).doFinal(src, 18, len - 18, dst, 0);
		} catch (Throwable e) {
			logError(3, "decrypt", e);
			return 0;
		}
	}
	public String decryptString(String text, String key) {
		byte[] b = toBytes(text);
		byte[] out = new byte[b.length];
		// The text is turned into UTF-8 bytes; input without the "QE" prefix and length gives "".
		int n = isEncrypted(b, b.length) ? decrypt(toBytes(key), b, b.length, out) : 0;
		return bytesToStr(out, 0, n);
	}
}
