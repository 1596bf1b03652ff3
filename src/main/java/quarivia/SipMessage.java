package quarivia;

import java.util.ArrayList;

/*
 * One SIP message (RFC 3261): the start line, the headers in their order and the body.
 */
public class SipMessage {
	static final String[][] COMPACT = { { "v", "Via" }, { "f", "From" }, { "t", "To" }, { "i", "Call-ID" }, { "m", "Contact" },
			{ "l", "Content-Length" }, { "c", "Content-Type" }, { "e", "Content-Encoding" }, { "k", "Supported" }, { "o", "Event" }, { "r", "Refer-To" } };
	public String method = "";
	public String uri = "";
	public int code = 0;
	public String reason = "";
	public String body = "";
	public String text = "";
	final ArrayList<String[]> headers = new ArrayList<String[]>();

	/** Parses a datagram's text; null when it is not a SIP request or response. */
	public static SipMessage parse(String text) {
		try {
			int end = text.indexOf("\r\n\r\n");
			String head = end < 0 ? text : text.substring(0, end);
			SipMessage m = new SipMessage();
			m.text = text;
			m.body = end < 0 ? "" : text.substring(end + 4);
			String[] lines = head.split("\r\n");
			String[] first = lines[0].split(" ", 3);
			if (first.length < 3) return null;
			if (first[0].equals("SIP/2.0")) {
				m.code = Integer.parseInt(first[1]);
				m.reason = first[2];
			} else if (first[2].equals("SIP/2.0") && first[0].matches("[A-Z]+")) {
				m.method = first[0];
				m.uri = first[1];
			} else {
				return null;
			}
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i];
				if ((line.startsWith(" ") || line.startsWith("\t")) && m.headers.size() > 0) {
					String[] last = m.headers.get(m.headers.size() - 1);
					last[1] += " " + line.trim();
					continue;
				}
				int colon = line.indexOf(':');
				if (colon < 1) return null;
				String name = line.substring(0, colon).trim();
				for (String[] c : COMPACT) if (c[0].equalsIgnoreCase(name)) name = c[1];
				m.headers.add(new String[] { name, line.substring(colon + 1).trim() });
			}
			if (m.get("Call-ID").length() < 1 || m.get("CSeq").length() < 1 || m.get("Via").length() < 1) return null;
			return m;
		} catch (Throwable e) {
			return null;
		}
	}
	public boolean isRequest() {
		return this.method.length() > 0;
	}
	/** The first value of a header, "" when it is missing. */
	public String get(String name) {
		for (String[] h : this.headers) if (h[0].equalsIgnoreCase(name)) return h[1];
		return "";
	}
	/** Every value of a header, comma separated values split apart. */
	public ArrayList<String> getAll(String name) {
		ArrayList<String> r = new ArrayList<String>();
		for (String[] h : this.headers) {
			if (!h[0].equalsIgnoreCase(name)) continue;
			for (String v : h[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^<]*>)")) r.add(v.trim());
		}
		return r;
	}
	public String cseqMethod() {
		String c = get("CSeq");
		return c.substring(c.indexOf(' ') + 1).trim();
	}
	public int cseq() {
		return PhoneCore.parseIntOr(get("CSeq").split(" ")[0], 0);
	}
	/** A ;name=value parameter of a header value (outside its <uri>), "" when missing. */
	public static String param(String value, String name) {
		int gt = value.lastIndexOf('>');
		for (String p : value.substring(gt + 1).split(";")) {
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return p.substring(eq + 1).trim().replace("\"", "");
		}
		return "";
	}
	/** The URI of a name-addr (inside <>), or the value up to its parameters. */
	public static String uriOf(String value) {
		int lt = value.indexOf('<');
		if (lt >= 0) return value.substring(lt + 1, value.indexOf('>', lt));
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).trim();
	}
	/** The user part of a SIP URI or name-addr. */
	public static String userOf(String value) {
		String u = uriOf(value);
		int colon = u.indexOf(':');
		int at = u.indexOf('@');
		return at > colon ? u.substring(colon + 1, at) : "";
	}
	/** host and port of a SIP URI: { host, port } with 5060 when the port is missing. */
	public static String[] hostPort(String uri) {
		String u = uriOf(uri);
		u = u.substring(u.indexOf(':') + 1);
		u = u.substring(u.indexOf('@') + 1);
		for (char c : new char[] { ';', '?', '>' }) if (u.indexOf(c) >= 0) u = u.substring(0, u.indexOf(c));
		int colon = u.indexOf(':');
		return colon < 0 ? new String[] { u, "5060" } : new String[] { u.substring(0, colon), u.substring(colon + 1) };
	}
	/** A digest challenge or credentials parameter (name="value" or name=value). */
	public static String authParam(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\s,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + header.replaceFirst("(?i)^Digest", ""));
		if (!m.find()) return "";
		return m.group(2) != null ? m.group(2) : m.group(3);
	}
}
