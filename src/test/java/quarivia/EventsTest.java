/*
 * Checks the event queue of stack b: events pushed with sendCommand come back from poll and
 * pollEvents in order, pollSync blocks until a later event arrives, and addLog lines reach getLogs
 * only while logcollect is 1.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EventsTest extends StackFixture {
	@Test
	void pollReturnsQueuedEventsInOrderThenEmpty() {
		// Drains events left by earlier tests, so the two CHAT events are the first ones read.
		while (!b.poll().isEmpty()) { }
		b.core.sendCommand("CHAT,-1,x,1");
		b.core.sendCommand("CHAT,-1,x,2");
		assertEquals("CHAT,-1,x,1", b.poll());
		assertEquals("CHAT,-1,x,2", b.pollEvents());
		assertEquals("", b.poll());
	}

	@Test
	void pollSyncWaitsForTheNextEvent() {
		while (!b.poll().isEmpty()) { }
		new Thread(() -> { PhoneCore.sleepMs(300); b.core.sendCommand("LATE,-1"); }).start();
		assertEquals("LATE,-1", b.pollSync());
	}

	@Test
	void logsAreCollectedOnlyWhenCollectionIsOn() {
		a.getLogs();
		assertTrue(a.addLog("first line"));
		assertTrue(a.getLogs().contains("first line"));
		a.setParameter("logcollect", 0);
		a.addLog("second line");
		assertEquals("", a.getLogs());
		a.setParameter("logcollect", 1);
	}
}
