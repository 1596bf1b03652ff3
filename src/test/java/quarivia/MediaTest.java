/*
 * Drives audio and video media between the registered stacks a (1001) and b (1002). One test plays
 * a generated 700 Hz WAV from a and checks b's recording for that tone. Another records on b and
 * checks a local HTTP server for the uploads, whose URL placeholders get filled in. The last
 * checks that video RTP reaches b's playback socket. The @AfterEach hangs up, resets the upload
 * settings and drains both queues.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MediaTest extends SipFixture {
	@AfterEach
	void hangup() {
		a.hangup(1);
		b.hangup(1);
		waitFor(() -> a.isInCall() == 0 && b.isInCall() == 0, 3000);
		b.setParameters("uploadurl=\nrecdeletemode=3");
		while (!a.poll().isEmpty() || !b.poll().isEmpty()) { }
	}
	/**
	 * Reads 16-bit little-endian samples after a fixed 44-byte WAV header; bytes 0x10,0x27 at
	 * offset 44 give sample 0x2710 = 10000. The low byte is masked to 0..255, and the sign comes
	 * from the shifted high byte.
	 */
	static short[] wavSamples(String path) throws Exception {
		byte[] d = Files.readAllBytes(new File(path).toPath());
		short[] pcm = new short[(d.length - 44) / 2];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((d[44 + 2 * i] & 0xff) | (d[45 + 2 * i] << 8));
		return pcm;
	}

	@Test
	void aWavStreamedByOneSideIsInTheOthersRecording() throws Exception {
		File wav = new File(a.getWorkdir(), "tone700.wav");
		// Two seconds of 8 kHz mono 16-bit audio: 16000 samples of 2 bytes each, with amplitude
		// 8000, which fits in a short.
		byte[] pcm = new byte[32000];
		for (int i = 0; i < 16000; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 700 * i / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), f, 16000), AudioFileFormat.Type.WAVE, wav);
		AudioTest.connect();
		assertEquals("", b.getVideoRtpAddress(), "no video in the call");
		assertTrue(b.voiceRecord(1, 1, "heard.wav"));
		assertTrue(a.playSound(1, "tone700.wav", true, false, 0));
		PhoneCore.sleepMs(1500);
		b.hangup(1);
		assertTrue(waitFor(() -> a.isInCall() == 0, 3000));
		assertTrue(b.getLastRecFileName().endsWith("heard.wav"));
		// The size is polled rather than read once, giving the recorder up to 2 s after hangup to
		// write the file.
		assertTrue(waitFor(() -> new File(b.getLastRecFileName()).length() > 8000, 2000));
		assertTrue(AudioTest.share(wavSamples(b.getLastRecFileName()), 700) > 0.3);
		assertTrue(b.recFilesDel());
		assertFalse(new File(b.getWorkdir(), "heard.wav").exists());
		assertFalse(a.playSound(1, "tone700.wav", true, false, 0), "no call");
		assertFalse(b.record(1), "no call");
	}

	@Test
	void theRecordingIsUploadedAtTheEndOfTheCall() throws Exception {
		ArrayBlockingQueue<String> got = new ArrayBlockingQueue<String>(4);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			x.getRequestBody().transferTo(body);
			// Each request becomes one string of the URI, the X-caller header and whether the body
			// holds RIFF, so a single comparison checks the URL, the caller and that a WAV was
			// sent.
			got.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-caller") + " " + body.toString("ISO-8859-1").contains("RIFF"));
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
			x.close();
		});
		http.start();
		try {
			java.nio.file.Path kept = new File(b.getWorkdir(), "kept.wav").toPath();
			Files.write(kept, new byte[44]);
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			b.setParameter("uploadurl", base + "/up/USER/CALLED");
			AudioTest.connect();
			assertTrue(b.record(1));
			PhoneCore.sleepMs(500);
			a.hangup(1);
			// USER and CALLED are both replaced by 1002 (b's account, the one a called), X-caller
			// carries 1001, and true means the body held a RIFF header.
			assertEquals("/up/1002/1002 1001 true", got.poll(5, java.util.concurrent.TimeUnit.SECONDS));
			assertTrue(pollFor(b, "VREC,-1,3,3", 3000).contains("uploaded"));
			b.setParameter("uploadurl", base + "/upTHEFILE/end");
			assertTrue(b.recFilesUpload());
			String named = got.poll(5, java.util.concurrent.TimeUnit.SECONDS);
			// THEFILE expands to a path ending in the recording's rec_ name, so the URI becomes
			// /up…/rec_<name>.wav/end.
			assertTrue(named.matches("/up/.*/rec_[^/]*\\.wav/end .*"), named);
			assertNull(got.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS), "only the recording is uploaded");
			b.setParameters("uploadurl=" + base + "/fail\nrecdeletemode=2");
			assertTrue(b.recFilesUpload());
			assertTrue(pollFor(b, "VREC,-1,4,3", 5000).contains("http response 500"));
			assertEquals(1, new File(b.getWorkdir()).listFiles((d, n) -> n.startsWith("rec_")).length, "a failed upload keeps the recording");
			http.stop(0);
			b.setParameter("uploadurl", base + "/refused");
			assertTrue(b.recFilesUpload());
			// After http.stop the port refuses connections, which shows as an upload error rather
			// than an HTTP status.
			assertTrue(pollFor(b, "VREC,-1,4,3", 5000).contains("upload error"));
			assertTrue(b.recFilesClear());
			assertEquals(0, new File(b.getWorkdir()).listFiles((d, n) -> n.startsWith("rec_")).length);
			assertTrue(Files.exists(kept));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void videoRtpReachesThePeersPlaybackAddress() throws Exception {
		// A minimal RTP packet: header byte 0x80 (version 2), payload type 100 as given to
		// addVideo, sequence 1, timestamp 1, SSRC 7, then three payload bytes.
		byte[] rtp = new byte[] { (byte) 0x80, 100, 0, 1, 0, 0, 0, 1, 0, 0, 0, 7, 9, 9, 9 };
		assertFalse(a.sendVideoRtp(rtp, rtp.length), "no call");
		assertTrue(a.addVideo(0, 100));
		a.call(1, "1002");
		assertTrue(waitFor(() -> b.getLineStatus(1) == 9, 5000));
		assertTrue(b.isIncomingVideo());
		b.videoAccept(1, false);
		b.accept(1);
		assertTrue(waitFor(() -> a.getLineStatus(1) == 12, 5000));
		assertEquals("H264", a.getVideoCodec());
		assertEquals("RTP/AVP", a.getVideoContainer());
		assertEquals(100, a.getVideoPayload());
		assertEquals(100, b.getVideoPayload());
		String[] playback = b.getVideoRtpAddress().split(":");
		// Binds on the address b advertises for video playback, so a's packet lands here within
		// the 3 s timeout.
		try (DatagramSocket s = new DatagramSocket(Integer.parseInt(playback[1]), InetAddress.getByName(playback[0]))) {
			s.setSoTimeout(3000);
			assertTrue(a.sendVideoRtp(rtp, rtp.length));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			s.receive(p);
			assertEquals(rtp.length, p.getLength());
		}
		assertTrue(a.stopVideo(1));
		assertFalse(a.sendVideoRtp(rtp, rtp.length));
	}
}
