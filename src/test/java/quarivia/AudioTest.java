package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import quarivia.stub.ToneMixerProvider;

class AudioTest extends SipFixture {
	@AfterEach
	void hangup() {
		a.hangup(1);
		waitFor(() -> a.isInCall() == 0 && b.isInCall() == 0, 3000);
		for (SipStack s : new SipStack[] { a, b }) s.setParameters("opus=1\nvolumeout=100");
		b.core.initFailed = false;
	}
	static void connect() {
		a.call(1, "1002");
		// Status 9 is the incoming state, and status 12 is the one reached after accept.
		assertTrue(waitFor(() -> b.getLineStatus(1) == 9, 5000));
		b.accept(1);
		assertTrue(waitFor(() -> a.getLineStatus(1) == 12, 5000));
		// The pause lets media flow before anything is measured.
		PhoneCore.sleepMs(600);
	}
	/** The last ms of the audio that a stack's line 1 played (what the stand-in speaker of the line was given). */
	static short[] heard(SipStack s, int ms) {
		PhoneCore.sleepMs(ms);
		byte[] all = ToneMixerProvider.speakerBytes(s.engine.mainthread.line(1).speaker);
		// Samples are taken as 8 kHz 16-bit, so 16 bytes per ms: heard(b, 1000) keeps up to 16000
		// bytes, which is 8000 samples. A shorter capture keeps only what exists.
		short[] pcm = new short[Math.min(all.length, ms * 16) / 2];
		// Each sample is decoded little-endian, with the low byte masked and the sign carried by
		// the high byte, starting at the last pcm.length samples.
		for (int i = 0, at = all.length - 2 * pcm.length; i < pcm.length; i++) pcm[i] = (short) ((all[at + 2 * i] & 0xff) | (all[at + 2 * i + 1] << 8));
		return pcm;
	}
	/** Power of one frequency (Goertzel) relative to the whole signal's power. */
	static double share(short[] pcm, double hz) {
		// For 1000 Hz at 8000 Hz, k = 2cos(π/4) ≈ 1.414.
		double k = 2 * Math.cos(2 * Math.PI * hz / 8000), s1 = 0, s2 = 0, total = 0;
		for (short v : pcm) { double s0 = v + k * s1 - s2; s2 = s1; s1 = s0; total += (double) v * v; }
		// A pure tone of amplitude A over N samples gives a Goertzel power of about (A·N/2)² and a
		// total of about A²·N/2. Dividing by total·N/2 = A²N²/4 therefore yields about 1. Silence
		// returns 0 instead of dividing by zero.
		return total == 0 ? 0 : (s1 * s1 + s2 * s2 - k * s1 * s2) / (total * pcm.length / 2);
	}

	@Test
	void theCapturedToneIsHeardOnTheOtherSideWithG711AndOpus() {
		for (String opus : new String[] { "0", "1" }) {
			a.setParameter("opus", opus);
			connect();
			// Field 4 of the line details is the codec name.
			assertEquals(opus.equals("1") ? "opus" : "PCMU", a.getLineDetails(1).split(",")[4]);
			short[] pcm = heard(b, 1000);
			assertTrue(share(pcm, 1000) > 0.8, "1 kHz share " + share(pcm, 1000));
			assertTrue(a.isSpeaking());
			assertTrue(a.vad().endsWith(",1"));
			a.hangup(1);
			waitFor(() -> b.isInCall() == 0, 3000);
		}
	}

	@Test
	void devicesAndVolumes() {
		assertTrue(a.getAudioDevices(0).contains("Quarivia Test Mixer"));
		assertTrue(a.getAudioDeviceList(1).contains("Quarivia Test Mixer"));
		assertFalse(a.setAudioDevice(0, "no such device"));
		// The three-argument form with 1 accepts the unknown name that the two-argument form
		// rejected.
		assertTrue(a.setAudioDevice(0, "no such device", 1));
		assertTrue(a.setAudioDevice(0, "Quarivia Test Mixer"));
		assertTrue(b.setVolumeOut(0));
		assertEquals(0, b.getVolume(1));
		connect();
		short[] pcm = heard(b, 500);
		assertTrue(pcm.length > 0);
		for (short v : pcm) assertEquals(0, v);
		assertTrue(b.setVolume(1, 100));
		assertTrue(share(heard(b, 500), 1000) > 0.8);
	}

	@Test
	void withoutTheOpusLibraryTheCallFallsBackToG711() {
		// a still offers Opus because of its opus=1, but b's failed set-up must make it settle on
		// PCMU.
		b.core.initFailed = true;
		connect();
		assertEquals("PCMU", b.getLineDetails(1).split(",")[4]);
		assertTrue(share(heard(b, 500), 1000) > 0.8);
	}
}
