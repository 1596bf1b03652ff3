package quarivia;

import java.util.ArrayList;

/*
 * The SIP dialog of one call line.
 */
public class CallInfo {
	public String target = "";
	public String sdp = "";
	public String callId = "";
	public String localTag = "";
	public String remoteTag = "";
	public String localUri = "";
	public String remoteUri = "";
	public String remoteTarget = "";
	public String display = "";
	public String inviteBranch = "";
	public String inviteText = "";
	public String lastReceived = "";
	public String lastSent = "";
	public ArrayList<String> routes = new ArrayList<String>();
	public SipMessage invite = null;
	public int cseq = 1;
	/** The line of the call that a REFER asked this call for, and the line a conference joins. */
	public int referLine = 0;
	public int confLine = 0;
	public int inviteCseq = 1;
	public boolean incoming = false;
	public long connectTime = 0L;
	public long endTime = 0L;
	/** When a subscription is renewed (0: not planned). */
	public long refreshTime = 0L;
	/** A 2xx to an INVITE is sent again until its ACK arrives. */
	public String okText = "";
	public String okIp = "";
	public int okPort = 0;
	public long okNext = 0L;
	public int okInterval = 500;

	/** The user part of the peer's URI. */
	public String peerUser() { return SipMessage.userOf("<" + this.remoteUri + ">"); }
}
