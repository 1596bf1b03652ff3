/*
 * Checks PhoneCore's packet wrapping: with connType 4, a SockData buffer differs from its payload
 * and decode restores it, and a zero-length payload gives length 0. The second test gives both
 * stacks one encryptionkey so OPTIONS gets a 200. It then clears b's key, and a's request times
 * out.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketTest extends StackFixture {
	@Test
	void sockDataWrapsAPayloadThatDecodeRestores() {
		PhoneCore core = a.core;
		core.connType = 4;
		try {
			for (String text : new String[] { "INVITE sip:x SIP/2.0", "abc" }) {
				byte[] payload = text.getBytes();
				SockData d = new SockData(core, "t", 1, payload, payload.length, null, false);
				assertNotEquals(text, new String(d.buffer, 0, d.length));
				byte[] out = new byte[100];
				assertEquals(text, new String(out, 0, core.decode(out, 0, d.buffer, d.length)));
			}
			assertEquals(0, new SockData(core, "t", 0, new byte[3], 3, null, false).length);
		} finally {
			// Put back in finally because core belongs to the shared stack a used by other tests.
			core.connType = 0;
		}
	}

	@Test
	void encryptedSignallingPassesBetweenStacksWithTheSameKey() {
		for (SipStack s : new SipStack[] { a, b }) s.setParameter("encryptionkey", "secret-key-123");
		assertEquals(1, a.isEncrypted());
		assertTrue(a.capabilityRequest("", "sip:1002@127.0.0.1:25062"));
		assertTrue(pollFor(a, "OPTIONS", 3000).startsWith("OPTIONS,-1,200"));
		b.setParameter("encryptionkey", "");
		a.setParameter("transactiontimeout", 1000);
		assertTrue(a.capabilityRequest("", "sip:1002@127.0.0.1:25062"));
		// The transactiontimeout of 1000 makes the 408 arrive inside the 3 s poll.
		assertEquals("OPTIONS,-1,408,Request Timeout,", pollFor(a, "OPTIONS", 3000), "a stack without the key cannot read it");
		a.setParameters("encryptionkey=\ntransactiontimeout=32000");
	}
}
