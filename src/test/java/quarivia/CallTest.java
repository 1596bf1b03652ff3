package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import quarivia.stub.ToneMixerProvider;

class CallTest extends SipFixture {
	@AfterEach
	void hangupAll() {
		for (int i = 1; i <= 4; i++) { a.hangup(i); b.hangup(i); }
		b.setBlacklist("");
		a.setLine(1);
		b.setLine(1);
		waitFor(() -> a.isInCall() == 0 && b.isInCall() == 0, 3000);
		while (!a.poll().isEmpty() || !b.poll().isEmpty()) { }
	}
	static int packets(SipStack s, int line, int field) {
		String[] d = s.getLineDetails(line).split(",");
		// Returns the numeric field from the comma-separated line details, or 0 when the details
		// are shorter. Field 6 is used as a packet count.
		return d.length > field ? Integer.parseInt(d[field]) : 0;
	}

	@Test
	void aCallThroughTheServerConnectsWithRtpBothWays() {
		a.setParameter("displayname", "Alice Q");
		assertTrue(a.call(-1, "1002"));
		assertTrue(pollFor(a, "STATUS,1,6", 2000).endsWith("Calling,1002"));
		assertEquals("STATUS,1,9,Incoming,1001", pollFor(b, "STATUS,1,9", 3000));
		assertEquals("1001", b.getCallerId());
		assertEquals("Alice Q", b.getIncomingDisplay(-1));
		assertTrue(b.accept(-1));
		assertFalse(pollFor(a, "STATUS,1,12", 3000).isEmpty());
		// More than 10 on both sides shows RTP flowing each way, and the message prints both
		// details if it does not.
		assertTrue(waitFor(() -> packets(a, 1, 6) > 10 && packets(b, 1, 6) > 10, 3000), a.getLineDetails(1) + " / " + b.getLineDetails(1));
		assertEquals(12, a.getCallState());
		assertTrue(a.hasCallInSpeaking() && !a.hasCallInProgress());
		assertEquals(1, b.getConnectedCallCount());
		assertTrue(b.getLastRecInvite().startsWith("INVITE sip:1002@"));
		assertTrue(b.hangup(-1));
		assertEquals("STATUS,1,16,Finished,Remote hangup", pollFor(a, "STATUS,1,16", 3000));
		assertTrue(a.getLastCallDetails().startsWith("1002,"));
		assertEquals(0, a.isInCall());
	}

	@Test
	void aStackWithoutAUserNameAnswersCallsByAddress() throws Exception {
		// c has no credentials set and is reached only by its address on port 25071.
		SipStack c = newStack(25071, tempDir());
		try {
			for (int i = 0; i < 2; i++) {
				assertTrue(a.call(1, "sip:peer@127.0.0.1:25071"));
				assertTrue(waitFor(() -> c.getLineStatus(1) == 9, 3000) && c.accept(1));
				assertTrue(waitFor(() -> a.getLineStatus(1) == 12 && c.getLineStatus(1) == 12, 3000), a.getLineStatus(1) + " / " + c.getLineStatus(1));
				assertTrue(a.hangup(1));
				assertTrue(waitFor(() -> c.isInCall() == 0, 3000));
			}
		} finally {
			c.stop(false);
		}
	}

	@Test
	void anAnswerThatCrossesTheCancelIsAckedAndEnded() {
		a.call(1, "1002");
		pollFor(b, "STATUS,1,9", 3000);
		// The first call's Call-ID is kept so the later ACK can be matched to it.
		String callId = b.getSipHeader(1, "Call-ID");
		synchronized (a.engine.mainthread) {
			// the caller reads the answer only after it has hung up and placed a new call on the same line
			assertTrue(b.accept(1));
			// The pause gives b's answer time to reach a before a hangs up.
			PhoneCore.sleepMs(300);
			assertTrue(a.hangup(1));
			assertTrue(a.call(1, "1002"));
		}
		// a must acknowledge the stale answer and then end that dialog, which b reports as a
		// remote hangup.
		assertEquals("STATUS,1,16,Finished,Remote hangup", pollFor(b, "STATUS,1,16", 3000));
		assertTrue(b.getLastRecSipMessage("ACK").contains(callId));
		assertTrue(waitFor(() -> b.getLineStatus(1) == 9 || b.getLineStatus(2) == 9, 3000) && b.accept(-1));
		assertTrue(waitFor(() -> a.getLineStatus(1) == 12, 3000));
	}

	@Test
	void aSecondCallLandsOnAnotherLine() {
		a.call(-1, "1002");
		pollFor(b, "STATUS,1,9", 3000);
		b.accept(1);
		pollFor(a, "STATUS,1,12", 3000);
		assertTrue(a.call(-1, "sip:1002@127.0.0.1:25062"));
		assertEquals("STATUS,2,9,Incoming,1001", pollFor(b, "STATUS,2,9", 3000));
		assertEquals(9, b.getLineStatus(2));
		assertEquals("Incoming", b.getLineStatusText(b.getLineStatus(2)));
		assertEquals(2, b.getHiddenLine());
		assertTrue(b.setLine(2) && b.getLine() == 2);
		assertTrue(b.setLineEx("1001"));
		assertTrue(b.accept(2));
		// Both lines of b must reach the connected state.
		assertTrue(waitFor(() -> b.getConnectedCallCount() == 2, 3000));
	}

	@Test
	void rejectForwardAndTheBlacklistGiveTheCallerTheirFinalResponse() throws Exception {
		a.call(-1, "1002");
		pollFor(b, "STATUS,1,9", 3000);
		// The given final response reaches a as status 17 with that text.
		assertTrue(b.rejectEx(-1, "603 Decline"));
		assertEquals("STATUS,1,17,Rejected,603 Decline", pollFor(a, "STATUS,1,17", 3000));
		SipStack c = newStack(25067, tempDir());
		// c registers as 1003 so that the forward target exists.
		c.setCredentials("1003", "pw1003", "127.0.0.1");
		c.register();
		waitFor(c::isRegistered, 3000);
		a.call(-1, "1002");
		pollFor(b, "STATUS,1,9", 3000);
		assertTrue(b.forward(-1, "1003"));
		assertTrue(pollFor(c, "STATUS,1,9", 3000).endsWith("1001"));
		// Forwarding answers a with a 302 whose Contact is 1003, and a follows it, so c rings from
		// 1001.
		assertTrue(a.getLastRecSipMessage("302").contains("Contact: <sip:1003@127.0.0.1>"));
		a.hangup();
		c.stop(false);
		assertTrue(b.addToBlacklist("1001"));
		assertEquals("1001", b.getBlacklist());
		a.call(-1, "1002");
		// A blacklisted caller is refused with 403, and the short poll checks that b never rang.
		assertEquals("STATUS,1,17,Rejected,403 Forbidden", pollFor(a, "STATUS,1,17", 3000));
		assertEquals("", pollFor(b, "STATUS,1,9", 300));
	}

	@Test
	void ringToneIgnoreAndCancelBeforeAnswer() {
		// The speaker is cleared so the byte count below covers only the ring tone.
		ToneMixerProvider.clearSpeaker();
		a.call(-1, "1002");
		pollFor(b, "STATUS,1,9", 3000);
		assertTrue(waitFor(() -> ToneMixerProvider.speakerBytes().length > 3200, 3000), "the ring tone plays");
		assertTrue(b.ignore(-1));
		// ignore leaves the line ringing in status 9.
		assertEquals(9, b.getLineStatus(1));
		assertTrue(b.startRing(1) && b.stopRing(1));
		// Hanging up before the answer cancels the call: b reports Cancelled, a reports Finished,
		// and a receives 487.
		assertTrue(a.hangup());
		assertEquals("STATUS,1,15,Hangup,Cancelled", pollFor(b, "STATUS,1,15", 3000));
		assertEquals("STATUS,1,16,Finished,Hangup", pollFor(a, "STATUS,1,16", 3000));
		assertTrue(waitFor(() -> a.getLastRecSipMessage("487").length() > 0, 3000));
	}

	@Test
	void failuresCallingAnUnregisteredUserOrWithABadOffer() throws Exception {
		// 1004 is not registered, so the call fails with 404.
		a.call(-1, "1004");
		assertEquals("STATUS,1,18,Failed,404 Not Found", pollFor(a, "STATUS,1,18", 3000));
		assertEquals("Not found", a.getDiscReasonText("404"));
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			// The media port "x" is not a number, which makes the offer unusable.
			String sdp = "v=0\r\nm=audio x RTP/AVP 0\r\n";
			// Via and Contact name the test socket's port, so every response to this hand-built
			// INVITE comes back to it.
			String invite = "INVITE sip:1002@127.0.0.1:25062 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKbad1\r\n"
					+ "From: <sip:9@127.0.0.1>;tag=b1\r\nTo: <sip:1002@127.0.0.1>\r\nCall-ID: bad1\r\nCSeq: 1 INVITE\r\nContact: <sip:9@127.0.0.1:" + s.getLocalPort()
					+ ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
			s.send(new DatagramPacket(invite.getBytes(), invite.length(), InetAddress.getLoopbackAddress(), 25062));
			pollFor(b, "STATUS,1,9", 3000);
			// With no usable offer, accepting fails, and b answers 488.
			assertFalse(b.accept(-1));
			String answer = "";
			// Other responses are skipped until the 488 arrives. The 3 s timeout makes receive
			// throw and fail the test if it never comes.
			while (!answer.startsWith("SIP/2.0 488")) {
				DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
				s.receive(p);
				answer = new String(p.getData(), 0, p.getLength());
			}
		}
	}
}
