package quarivia;

/*
 * The SIP dialog of one call line.
 */
public class CallInfo {
	public String target = "";
	public String sdp = "";
}
