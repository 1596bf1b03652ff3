/*
 * Tests the Opus codec wrapper in two ways. One encodes a 1 kHz sine and checks that the bandwidth
 * read back from the packet is superwideband. The other serves a library file from a local HTTP
 * server and checks that loadLibraryFromWeb refuses it until libraryhash holds the file's SHA-256.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import quarivia.PhoneCore;

class OpusTest {
	@Test
	void theBandwidthOfAPresetReachesTheEncoder() {
		Opus o = new Opus();
		o.setDaemon(true);
		// preInit receives the preset value, and the final assertion checks that it ends up as
		// superwideband packets.
		o.preInit(new PhoneCore(), true, -1012);
		// 960 bytes hold 480 little-endian 16-bit samples, which at the 24000 Hz used for the sine
		// is 20 ms.
		byte[] pcm = new byte[960], out = new byte[Opus.MAX_PACKET_SIZE];
		for (int i = 0; i < 480; i++) {
			// At 24000 samples per second, a 1000 Hz cycle spans 24 samples, with amplitude 8000.
			int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 24000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		int n = 0;
		// encodeFrame returns 0 until the encoder is ready, so this retries up to 300 times with
		// 10 ms pauses, about 3 s, and stops at the first non-zero length.
		for (int i = 0; i < 300 && n == 0; i++) if ((n = o.encodeFrame(pcm, pcm.length, out)) == 0) PhoneCore.sleepMs(10);
		// Further frames let the encoder settle, and n keeps the length of the last packet, which
		// is what packet_get_bandwidth reads.
		for (int i = 0; i < 50; i++) n = o.encodeFrame(pcm, pcm.length, out);
		o.destroy();
		assertEquals(Opus.SUPERWIDEBAND, Opus.packet_get_bandwidth(out, n));
	}

	@Test
	void aDownloadedLibraryIsLoadedOnlyWhenItsSha256IsLibraryhash() throws Exception {
		byte[] lib = Files.readAllBytes(Path.of("target/classes/libopx64.so"));
		// Port 0 takes a free port, which is read back when building libraryurl.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, lib.length);
			x.getResponseBody().write(lib);
			x.close();
		});
		http.start();
		try {
			Opus o = new Opus();
			o.core = new PhoneCore();
			o.core.libCacheDir = Files.createTempDirectory("quarivia").toString();
			o.core.settings.put("libraryurl", "http://127.0.0.1:" + http.getAddress().getPort());
			// The download is served, but without libraryhash the load must fail.
			assertFalse(o.loadLibraryFromWeb("opx64"), "no libraryhash set");
			o.core.settings.put("libraryhash", PhoneCore.digestHex("SHA-256", lib));
			assertTrue(o.loadLibraryFromWeb("opx64"));
		} finally {
			http.stop(0);
		}
	}
}
