/*
 * Checks registration against the SIP server and raw signalling. Extra accounts 1003 and 1004
 * register, unregister or fail, and the server's location table, read through location(), must
 * gain or lose the binding. Other tests send OPTIONS, a malformed INVITE and a hand-written
 * MESSAGE, and add a custom header. A register with push parameters must show as pn-prid in the
 * table.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class RegistrationTest extends SipFixture {
	@Test
	void registerAndUnregisterChangeTheServersBinding() throws Exception {
		assertTrue(a.isRegistered() && b.isRegisteredFlag());
		// isRegisteredEx gives 2 for a registered stack, and -1 after a failed register as the
		// next test shows.
		assertEquals(2, a.isRegisteredEx());
		SipStack s = newStack(25065, tempDir());
		s.setCredentials("1003", "pw1003", "127.0.0.1");
		assertTrue(s.register());
		assertEquals("STATUS,-1,3,Registered", pollFor(s, "STATUS,-1,3", 5000));
		// An exception while reading the table counts as not yet, so the check is retried until 3
		// s pass.
		assertTrue(waitFor(() -> { try { return location().contains(":1003:"); } catch (Exception e) { return false; } }, 3000));
		assertTrue(s.unregister());
		assertTrue(waitFor(() -> !s.isRegistered(), 3000));
		assertTrue(waitFor(() -> { try { return !location().contains(":1003:"); } catch (Exception e) { return false; } }, 3000));
		s.stop(false);
	}

	@Test
	void aWrongPasswordOrNoServerFailsWithAReason() throws Exception {
		SipStack s = newStack(25066, tempDir());
		s.setCredentials("1004", "wrong", "127.0.0.1");
		s.register();
		assertTrue(pollFor(s, "REGFAILED", 5000).contains("Wrong user name or password"));
		assertFalse(s.isRegistered());
		assertEquals(-1, s.isRegisteredEx());
		// Nothing answers on 25099, and a 1.5 s transaction timeout makes REGFAILED arrive inside
		// the 5 s poll.
		s.setParameters("serveraddress=127.0.0.1:25099\ntransactiontimeout=1500");
		s.register();
		assertEquals("REGFAILED,-1,No answer from server", pollFor(s, "REGFAILED", 5000));
		assertEquals("No answer from server", s.getRegFailReason(true));
		s.stop(false);
	}

	@Test
	void optionsAreAnsweredAndMalformedPacketsIgnored() throws Exception {
		assertTrue(a.capabilityRequest("", "sip:127.0.0.1"));
		assertTrue(pollFor(a, "OPTIONS", 3000).startsWith("OPTIONS,-1,200"));
		// Addressed by number alone, the request reaches b, whose answer must list MESSAGE.
		assertTrue(a.capabilityRequest("", "1002"));
		String answer = pollFor(a, "OPTIONS", 3000);
		assertTrue(answer.contains("MESSAGE"), answer);
		a.getLogs();
		try (DatagramSocket s = new DatagramSocket()) {
			// The second line has no colon, so the packet must be logged as malformed;
			// natKeepAlive afterwards shows the stack still works.
			byte[] d = "INVITE sip:1001@127.0.0.1 SIP/2.0\r\nbroken header line\r\n\r\n".getBytes();
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), 25061));
		}
		StringBuilder logs = new StringBuilder();
		assertTrue(waitFor(() -> logs.append(a.getLogs()).indexOf("malformed sip packet") >= 0, 3000), logs.toString());
		assertTrue(a.natKeepAlive("test"), a.test() + " " + a.getStatus(-1));
		assertTrue(a.httpKeepAlive());
		assertTrue(pollFor(a, "OPTIONS", 3000).startsWith("OPTIONS,-1,200"));
	}

	@Test
	void rawMessagesAndExtraHeadersReachTheOtherStack() {
		assertTrue(a.setSipHeader(-1, "X-Test: 42"));
		// Lines end in a bare LF, and sendSip must still deliver the message so that b raises a
		// CHAT event.
		String raw = "MESSAGE sip:1002@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:25061;branch=z9hG4bKraw1\nFrom: <sip:1001@127.0.0.1>;tag=r1\n"
				+ "To: <sip:1002@127.0.0.1>\nCall-ID: raw1@127.0.0.1\nCSeq: 1 MESSAGE\nMax-Forwards: 70\nContent-Type: text/plain\nContent-Length: 5\n\nhello";
		assertTrue(a.sendSip(raw));
		assertEquals("CHAT,-1,1001,hello", pollFor(b, "CHAT", 3000));
		assertTrue(b.getLastRecSipMessage("message").endsWith("hello"));
		assertTrue(a.capabilityRequest("", "1002"));
		assertTrue(waitFor(() -> b.getLastRecSipMessage("OPTIONS").contains("X-Test: 42"), 3000));
		assertEquals("42", b.getSipHeader(-1, "X-Test"));
		a.setSipHeader(-1, "");
		assertFalse(a.sendSip("not sip"));
	}

	@Test
	void pushParametersReachTheRegistration() throws Exception {
		assertTrue(a.updatePushNotification(1, "tok123", "org.example.app", ""));
		assertTrue(a.register());
		assertTrue(waitFor(() -> { try { return location().contains("pn-prid=tok123"); } catch (Exception e) { return false; } }, 3000));
		assertTrue(waitFor(() -> a.getPushStatus() == 2, 3000));
		// Turning push off sets the status to 0 at once, and the next register must drop pn-prid
		// from the binding.
		assertTrue(a.updatePushNotification(0, "", "", ""));
		assertEquals(0, a.getPushStatus());
		a.register();
		assertTrue(waitFor(() -> { try { return !location().contains("pn-prid"); } catch (Exception e) { return false; } }, 3000));
	}
}
