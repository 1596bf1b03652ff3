package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.Test;

class ContactsFilesHttpTest extends StackFixture {
	@Test
	void contactsAreKeptAsContactEntryLinesInTheWorkdir() throws Exception {
		assertTrue(a.addContact("1002"));
		assertFalse(a.addContact("1002"));
		assertTrue(a.setContactName("1002", "Bob") && a.setContactSip("1002", "sip:1002@127.0.0.1") && a.setContactSpeedDial("1002", "2"));
		assertEquals("Bob", a.getContactName("1002"));
		assertTrue(a.loadFile("contacts.txt").startsWith("Bob\t1002\t"));
		assertTrue(a.setContacts("Carol\t1003\tfriends\t\n"));
		assertEquals("", a.getContactName("1002"));
		assertFalse(a.pushContactList("no tabs"));
		assertTrue(a.pushContactList(a.getContact("1003").replace("Carol", "Caroline")));
		assertEquals("Caroline", a.getContactName("1003"));
		assertTrue(a.numExists());
		assertTrue(a.delContact("1003") && !a.numExists());
		assertFalse(a.setContact("1005", "x"), "a line without three fields");
	}

	@Test
	void filesAndHttpRequestsLocalAndRemote() throws Exception {
		ConcurrentHashMap<String, String> store = new ConcurrentHashMap<String, String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] in = x.getRequestBody().readAllBytes();
			if (x.getRequestMethod().equals("POST")) store.put(path, new String(in));
			String out = store.getOrDefault(path, "no such file");
			x.sendResponseHeaders(store.containsKey(path) ? 200 : 404, out.isEmpty() ? -1 : out.length());
			if (!out.isEmpty()) x.getResponseBody().write(out.getBytes());
			x.close();
		});
		http.start();
		try {
			String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			assertTrue(a.saveFile("note.txt", "hello") && a.saveFileRaw("raw.bin", "\u00ff\u0001"));
			assertEquals("hello", a.loadFile("note.txt"));
			assertEquals(2, new java.io.File(a.getWorkdir(), "raw.bin").length());
			assertEquals("", a.loadFile("missing.txt"));
			assertTrue(a.httpPost(base + "x", "posted"));
			assertEquals("posted", a.httpGet(base + "x"));
			assertEquals("posted", a.httpReq(base + "x", ""));
			assertTrue(a.httpReqAsync(base + "none", ""));
			assertEquals("HTTP,-1,404,no such file", pollFor(a, "HTTP", 3000));
			a.setParameter("fileurl", base + "files/");
			assertTrue(a.saveFileRemote("r.txt", "remote"));
			assertEquals("remote", a.loadFileRemoteSync("r.txt"));
			assertEquals("", a.loadFileRemoteSync("absent.txt"));
			assertTrue(a.loadFileRemote("r.txt"));
			assertEquals("FILE,-1,r.txt,1", pollFor(a, "FILE", 3000));
			assertEquals("remote", a.loadFile("r.txt"));
		} finally {
			http.stop(0);
		}
		assertEquals("", a.httpGet("http://127.0.0.1:1/refused"));
	}

	@Test
	void identityAndAddressTheReflectorReturns() throws Exception {
		assertEquals("127.0.0.1:25061", a.getAddress());
		// the public address: stubs/reflector.py on 127.0.0.3 and 127.0.0.4, reached from 127.0.0.2 (stubs/kamailio.sh)
		a.setParameter("stunserver", "127.0.0.3");
		a.setParameter("8174", "127.0.0.4");
		try {
			assertTrue(a.call(-1, "sip:1002@127.0.0.1:25062"));
			UdpEndpoint rtp = a.engine.mainthread.lines[1].audio;
			assertTrue(SipFixture.waitFor(() -> rtp.stunAnswers == 2, 3000), a.getLogs());
			assertEquals("127.0.0.1:25061,127.0.0.2:" + rtp.localPort, a.getAddress());
			assertTrue(rtp.isPathUsable());
			byte[] other = PhoneCore.toBytes("Raddr from 127.0.0.1:44447 is 127.0.0.2:" + (rtp.localPort + 1) + ";");
			try (DatagramSocket s = new DatagramSocket()) {
				s.send(new DatagramPacket(other, other.length, InetAddress.getByName("127.0.0.1"), rtp.localPort));
			}
			assertTrue(SipFixture.waitFor(() -> rtp.stunAnswers < 0, 2000), "an answer for another port: not stable");
			assertFalse(rtp.isPathUsable());
		} finally {
			a.hangup(-1);
			a.setParameter("stunserver", "");
			a.setParameter("8174", "");
		}
	}
}
