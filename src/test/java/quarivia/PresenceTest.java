/*
 * Checks messaging and subscriptions through the SIP server between a (1001) and b (1002). It
 * covers chat and typing events, a failed chat to 1004, and a presence publish with its watcher.
 * It also checks refreshes past the server's grant, BLF of extra accounts 1003 and 1004, a
 * voicemail summary, and a NOTIFY with an unreadable body. Tests wait on events with pollFor and
 * unsubscribe at the end, so later tests start without subscriptions.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class PresenceTest extends SipFixture {
	@Test
	void chatMessagesArriveAsEvents() {
		assertTrue(a.setLineEx("1002"));
		assertTrue(a.sendChat(-1, "hi there", "text/plain"));
		assertEquals("CHAT,-1,1001,hi there", pollFor(b, "CHAT", 3000));
		assertTrue(a.sendChatIsComposing(-1, "h"));
		assertEquals("TYPING,-1,1001,1", pollFor(b, "TYPING", 3000));
		assertTrue(a.setLineEx("1004"));
		a.sendChat(-1, "anyone?", "");
		assertTrue(pollFor(a, "CHATFAILED", 3000).startsWith("CHATFAILED,-1,1004,404"));
	}

	@Test
	void aPublishedStatusReachesTheWatcher() {
		assertTrue(b.setPresenceStatus("away"));
		assertEquals("away", b.getPresenceStatus());
		// The pause gives the PUBLISH time to reach the server before a subscribes.
		PhoneCore.sleepMs(300);
		assertTrue(a.checkPresence("1002"));
		assertEquals("PRESENCE,-1,1002,open,away", pollFor(a, "PRESENCE", 5000));
		assertEquals("open", a.getContactPresence("1002"));
		assertEquals("away", a.getContactPresenceStr("1002"));
		assertTrue(a.unsubscribe());
	}

	@Test
	void subscriptionAndPublicationOutliveWhatTheServerGrants() {
		// stubs/kamailio.cfg grants 4 s and cleans up every second
		assertTrue(b.setPresenceStatus("lunch"));
		PhoneCore.sleepMs(300);
		assertTrue(a.checkPresence("1002"));
		assertEquals("PRESENCE,-1,1002,open,lunch", pollFor(a, "PRESENCE", 5000));
		// Six seconds outlast the 4 s grant, so a NOTIFY still carrying lunch shows that both
		// subscription and publication were renewed.
		PhoneCore.sleepMs(6000);
		assertTrue(a.getLastRecSipMessage("NOTIFY").contains("<note>lunch</note>"), "the status is still published");
		// The SIP-ETag from the last received PUBLISH message must come back as SIP-If-Match on
		// the next PUBLISH, so the new status modifies the existing publication.
		String etag = SipMessage.parse(b.getLastRecSipMessage("PUBLISH")).get("SIP-ETag");
		assertTrue(b.setPresenceStatus("back"));
		assertTrue(b.getSipMessage(1, 0, -1).contains("SIP-If-Match: " + etag + "\r\n"), "a change of the published status");
		assertEquals("PRESENCE,-1,1002,open,back", pollFor(a, "PRESENCE,-1,1002,open,back", 5000));
		a.unsubscribe();
		PhoneCore.sleepMs(300);
		while (!a.poll().isEmpty()) { }
	}

	/**
	 * Starts a stack on the given port and a new workdir, then registers user with password "pw" +
	 * user, failing the test if that takes over 3 s.
	 */
	static SipStack account(int port, String user) throws Exception {
		SipStack s = newStack(port, tempDir());
		s.setCredentials(user, "pw" + user, "127.0.0.1");
		s.register();
		assertTrue(waitFor(s::isRegistered, 3000));
		return s;
	}

	@Test
	void blfFollowsTheCallsOfAUser() throws Exception {
		SipStack caller = account(25069, "1003"), callee = account(25070, "1004");
		try {
			assertTrue(a.checkBLF("1004"));
			PhoneCore.sleepMs(500);
			caller.call(1, "1004");
			assertTrue(waitFor(() -> callee.getLineStatus(1) == 9, 5000));
			assertEquals("BLF,-1,1004,ringing", pollFor(a, "BLF,-1,1004,ringing", 5000));
			callee.accept(1);
			assertEquals("BLF,-1,1004,incall", pollFor(a, "BLF,-1,1004,incall", 5000));
			caller.hangup();
			assertEquals("BLF,-1,1004,idle", pollFor(a, "BLF,-1,1004,idle", 5000), a.getLogs());
		} finally {
			a.unsubscribe();
			caller.stop(false);
			callee.stop(false);
		}
	}

	@Test
	void waitingMessagesReachTheVoicemailSubscriber() {
		assertTrue(a.checkVoicemail(1));
		PhoneCore.sleepMs(300);
		// Publishes 2 new and 8 old voice messages for a's own account, which must reach a's
		// subscription as VOICEMAIL,-1,1001,yes,2,8.
		a.engine.mainthread.publish("message-summary", "application/simple-message-summary", "Messages-Waiting: yes\r\nVoice-Message: 2/8\r\n", 600);
		assertEquals("VOICEMAIL,-1,1001,yes,2,8", pollFor(a, "VOICEMAIL", 5000));
		a.unsubscribe();
	}

	@Test
	void aNotifyThatDoesNotParseIsAnsweredWithoutAnEvent() throws Exception {
		a.getLogs();
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			// Content-Length 7 matches "garbage", and the Via names this socket's port, so the 200
			// answer comes back here.
			String n = "NOTIFY sip:1001@127.0.0.1:25061 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKn1\r\nFrom: <sip:1002@127.0.0.1>;tag=n1\r\n"
					+ "To: <sip:1001@127.0.0.1>;tag=x\r\nCall-ID: n1\r\nCSeq: 1 NOTIFY\r\nEvent: presence\r\nContent-Length: 7\r\n\r\ngarbage";
			s.send(new DatagramPacket(n.getBytes(), n.length(), InetAddress.getLoopbackAddress(), 25061));
			DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
			s.receive(p);
			String answer = new String(p.getData(), 0, p.getLength());
			assertTrue(answer.startsWith("SIP/2.0 200"), answer);
		}
		StringBuilder logs = new StringBuilder();
		assertTrue(waitFor(() -> logs.append(a.getLogs()).indexOf("notify body not understood") >= 0, 2000), logs.toString());
		assertEquals("", pollFor(a, "PRESENCE", 300));
	}
}
