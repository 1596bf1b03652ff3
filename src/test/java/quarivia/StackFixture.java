/*
 * Shared JUnit setup that starts stacks a and b once per test class, on ports 25061 and 25062,
 * each with its own temporary workdir, and stops them afterwards. newStack sets workdir and port
 * before start, and turns on log collection at level 5 so that getLogs has lines to return.
 */
package quarivia;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Two started stacks on their own SIP ports and work directories, shared by the tests of a class. */
abstract class StackFixture {
	static SipStack a, b;

	static SipStack newStack(int port, Path workdir) {
		SipStack s = new SipStack();
		s.initialize();
		s.setParameter("workdir", workdir.toString());
		s.setParameter("localport", port);
		s.setParameter("logcollect", 1);
		s.setParameter("loglevel", 5);
		s.start();
		return s;
	}
	static Path tempDir() throws Exception {
		return Files.createTempDirectory("quarivia");
	}
	/**
	 * Events not matching the prefix are consumed and lost. It sleeps 20 ms only when the queue is
	 * empty and returns "" on timeout.
	 */
	static String pollFor(SipStack s, String prefix, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			String e = s.poll();
			if (e.startsWith(prefix)) return e;
			if (e.isEmpty()) PhoneCore.sleepMs(20);
		}
		return "";
	}
	@BeforeAll
	static void startStacks() throws Exception {
		a = newStack(25061, tempDir());
		b = newStack(25062, tempDir());
	}
	@AfterAll
	static void stopStacks() {
		a.stop(false);
		b.stop(false);
	}
}
