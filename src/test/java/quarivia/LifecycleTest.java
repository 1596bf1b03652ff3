/*
 * Exercises start, stop, restart and exit of SipStack, and how it answers before it is started. A
 * datagram sent to port 25061 must show up in stack a's logs. A fresh stack on 25063 must stop,
 * bind again on restart and end its main thread on exit. A second stack asking for a's bound port
 * must fail to start.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class LifecycleTest extends StackFixture {
	@Test
	void startBindsTheSipPortAndHandsDatagramsToTheUserAgent() throws Exception {
		assertEquals(Engine.VERSION, a.getVersion());
		assertEquals("Started", a.getStatus(-1));
		assertTrue(a.test() && a.isOnline());
		// Reads once to empty the log buffer, so later reads hold only lines caused by the
		// datagram below.
		a.getLogs();
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] d = "OPTIONS sip:x SIP/2.0\r\n\r\n".getBytes();
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), 25061));
		}
		long end = System.currentTimeMillis() + 3000;
		String logs = "";
		while (!logs.contains("sip packet from 127.0.0.1") && System.currentTimeMillis() < end) logs += a.getLogs();
		assertTrue(logs.contains("sip packet from 127.0.0.1"), logs);
		assertEquals("", a.getLogs(), "each log line is returned once");
	}

	@Test
	void stopEndsTheThreadsAndRestartBindsAgain() throws Exception {
		SipStack s = newStack(25063, tempDir());
		s.stop();
		s.waitFor();
		assertFalse(s.test());
		assertEquals("Stopped", s.getStatus(-1));
		assertTrue(s.restart(), s.getLogs());
		assertTrue(s.test());
		s.exit();
		assertFalse(s.engine.mainthread.isAlive());
	}

	@Test
	void aStackUsedBeforeStartAnswersWithoutFailing() {
		SipStack s = new SipStack();
		assertEquals("Not Initialized", s.getStatus(0));
		assertEquals("", s.poll());
		assertFalse(s.setParameters("a=b"));
		s.initialize();
		assertEquals("Not started", s.getStatus(-1));
		assertFalse(s.test());
		assertEquals("Not started", s.testEcho("x"));
		assertEquals(1, s.shouldReset());
	}

	@Test
	void aSecondStackCannotTakeABoundPort() throws Exception {
		SipStack s = new SipStack();
		s.initialize();
		s.setParameter("workdir", tempDir().toString());
		s.setParameter("localport", 25061);
		// Port 25061 is already held by stack a, so start returns false.
		assertFalse(s.start());
	}
}
