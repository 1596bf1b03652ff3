package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MidCallTest extends SipFixture {
	static SipStack c;

	@AfterEach
	void hangupAll() {
		for (SipStack s : new SipStack[] { a, b, c }) {
			if (s == null) continue;
			for (int i = 1; i <= 4; i++) s.hangup(i);
			s.setLine(1);
			s.setParameter("volumein", 100);
		}
		waitFor(() -> a.isInCall() == 0 && b.isInCall() == 0, 3000);
		while (!a.poll().isEmpty() || !b.poll().isEmpty()) { }
	}
	@org.junit.jupiter.api.AfterAll
	static void stopThird() {
		if (c != null) c.stop(false);
		c = null;
	}
	/**
	 * Creates and registers c on first use only; later calls return the same stack until stopThird
	 * stops it after the class.
	 */
	static SipStack third() throws Exception {
		if (c == null) {
			c = newStack(25068, tempDir());
			c.setCredentials("1003", "pw1003", "127.0.0.1");
			c.register();
			waitFor(c::isRegistered, 3000);
		}
		return c;
	}
	/**
	 * Packet count sent on one line, compared before and after a pause to tell whether a side
	 * sends audio.
	 */
	static int sent(SipStack s, int line) { return s.engine.mainthread.line(line).rtpSent; }

	@Test
	void holdStopsTheHeldSidesAudioAndResumeBringsItBack() {
		AudioTest.connect();
		assertTrue(a.hold(1, true));
		assertTrue(waitFor(() -> a.isOnHold(1) == 1 && b.isOnHold(1) == 2, 3000));
		assertTrue(waitFor(() -> b.getLineStatus(1) == 13, 2000));
		int before = sent(b, 1);
		PhoneCore.sleepMs(300);
		assertEquals(before, sent(b, 1), "the held side sends nothing");
		assertTrue(a.holdChange(1));
		assertTrue(waitFor(() -> a.isOnHold(1) == 0 && b.isOnHold(1) == 0, 3000));
		// More than 5 new packets within 2 s show that the formerly held side sends again.
		assertTrue(waitFor(() -> sent(b, 1) > before + 5, 2000));
	}

	@Test
	void muteAndDtmf() {
		AudioTest.connect();
		assertTrue(a.mute(1, true, 1));
		assertEquals(1, a.isMuted(1));
		int before = sent(a, 1);
		PhoneCore.sleepMs(300);
		assertEquals(before, sent(a, 1), "a muted side sends no audio");
		assertTrue(a.muteEx(1, false, 0));
		assertEquals(0, a.isMuted(1));
		assertTrue(a.dtmf(1, "123#"));
		for (String d : new String[] { "1", "2", "3", "#" }) assertEquals("DTMF,1," + d, pollFor(b, "DTMF", 3000));
	}

	@Test
	void blindTransferPutsTheOtherSideInACallWithTheTarget() throws Exception {
		SipStack c = third();
		AudioTest.connect();
		assertTrue(a.transfer(1, "1003"));
		assertTrue(pollFor(c, "STATUS,1,9", 5000).endsWith("1002"));
		assertTrue(c.accept(1));
		assertEquals("TRANSFER,1,200", pollFor(a, "TRANSFER,1,2", 5000));
		assertTrue(waitFor(() -> a.isInCall() == 0 && b.getConnectedCallCount() == 1 && c.getConnectedCallCount() == 1, 5000));
		assertEquals("1003", b.getCallerId(2));
	}

	/**
	 * PCM of a sine tone, 16-bit little-endian at 8 kHz, so 16 bytes per millisecond: tone(600,
	 * 3000) gives 48000 bytes, or 24000 samples.
	 */
	static byte[] tone(int hz, int ms) {
		byte[] pcm = new byte[ms * 16];
		for (int i = 0; i < pcm.length / 2; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	@Test
	void inAConferenceEachPartyHearsTheOthers() throws Exception {
		AudioTest.connect();
		SipStack c = third();
		// Silences a's own input, so what b and c hear comes from each other through a's
		// conference.
		a.setParameter("volumein", 0);
		assertTrue(a.conf(1, "1003"));
		assertTrue(waitFor(() -> c.getLineStatus(1) == 9, 5000));
		c.accept(1);
		assertTrue(waitFor(() -> a.getConnectedCallCount() == 2, 5000));
		byte[] pcm = tone(600, 3000);
		assertTrue(c.streamSoundBuff(1, 0, pcm, pcm.length));
		assertTrue(AudioTest.share(AudioTest.heard(b, 800), 600) > 0.5, "b hears c");
		assertTrue(AudioTest.share(AudioTest.heard(c, 800), 1000) > 0.5, "c hears b");
	}

	@Test
	void controlsFailWithoutACallOrATarget() {
		assertFalse(a.dtmf(1, "1"));
		assertFalse(a.hold(1, true));
		assertEquals(-1, a.isOnHold(1));
		AudioTest.connect();
		assertTrue(a.transfer(1, "1004"));
		assertEquals("TRANSFER,1,404", pollFor(a, "TRANSFER,1,4", 5000));
		assertEquals(12, a.getLineStatus(1));
		assertFalse(a.confEx(1, "2", false));
	}
}
