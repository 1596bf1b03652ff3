/*
 * Checks settings persistence and parsing. A stack on a temp workdir saves Expires and
 * credentials, a new stack on that workdir reads them back, and after delSettings a third stack
 * finds none. setParameters takes key=value lines and skips blank ones. It returns false for empty
 * input or a line lacking a key or "=", yet still applies the valid lines.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class SettingsTest extends StackFixture {
	@Test
	void savedSettingsAreLoadedByANewStackOnTheSameWorkdir() throws Exception {
		Path dir = tempDir();
		SipStack s = newStack(25064, dir);
		String hash = s.getConfigHash();
		assertTrue(s.setParameter("Expires", 120));
		assertNotEquals(hash, s.getConfigHash());
		assertTrue(s.setCredentials("1001", "pw1001", "127.0.0.1"));
		s.saveSettings();
		s.stop(false);
		SipStack t = newStack(25064, dir);
		// The key was set as Expires and is read as expires, so lookups here do not depend on
		// case.
		assertEquals("120", t.getParameter("expires"));
		assertEquals("1001", t.getParameter("username"));
		assertTrue(t.credentialsChanged("1001", "other"));
		assertTrue(t.delSettings(0));
		t.stop(false);
		SipStack u = newStack(25064, dir);
		assertEquals("", u.getParameter("expires"));
		u.stop(false);
	}

	@Test
	void setParametersTakesLinesAndRefusesMalformedOnes() {
		assertTrue(a.setParameters("ssid=home\n\nUserAgent=test agent\n"));
		assertEquals("home", a.getParameter("ssid"));
		assertEquals("test agent", a.getUserAgent());
		assertFalse(a.setParameters(""));
		assertFalse(a.setParameters("novalue\nk2=v2"));
		assertEquals("v2", a.getParameter("k2"));
		assertFalse(a.setParameters("=v"));
	}

	@Test
	void clearCredentialsAndNewUserDropTheOldAccount() {
		b.setCredentials("1002", "pw1002", "127.0.0.1", "", "");
		assertTrue(b.clearCredentials());
		assertEquals("", b.getParameter("password"));
		assertFalse(b.setCredentials());
		assertTrue(b.newUser("1003"));
		assertEquals("1003", b.getParameter("username"));
	}
}
