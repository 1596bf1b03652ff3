package quarivia;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * The engine's main thread and SIP user agent: owns the signalling UdpEndpoint, which hands it
 * every datagram, and works through the messages the API queues for it.
 */
public class SignalingSession extends Thread {
	public PhoneCore core = null;
	Engine engine = null;
	UdpEndpoint endpoint = null;
	public boolean busy = false;
	volatile boolean running = true;
	boolean registered = false;
	final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
	SockListener[] lines = new SockListener[0];

	public SignalingSession(Engine engine) {
		setName("SIPmain");
		this.engine = engine;
		this.core = engine.common;
	}
	/** Binds the signalling endpoint on the given port (any free port when below 1). */
	boolean open(int port) {
		this.endpoint = new UdpEndpoint(this);
		return (port > 0 ? this.endpoint.bindStrict(port, false) : this.endpoint.bind(0)) > 0;
	}
	public void sendMessage(int what, Object obj, int line, String s1, String s2) {
		this.messages.add(new Object[] { Integer.valueOf(what), obj, Integer.valueOf(line), s1, s2 });
	}
	void shutdown(boolean unregister) {
		this.running = false;
		this.interrupt();
	}
	@Override
	public void run() {
		this.core.registerThread("SIPmain");
		while (this.running) {
			try {
				Object[] m = this.messages.poll(50, TimeUnit.MILLISECONDS);
				if (m != null) handleMessage(((Integer) m[0]).intValue(), m[1], ((Integer) m[2]).intValue(), (String) m[3], (String) m[4]);
			} catch (InterruptedException e) {
				// shutdown
			} catch (Throwable e) {
				this.core.logError(2, "sip main loop", e);
			}
		}
		this.endpoint.shutdown();
		try {
			// the socket is released once the endpoint's thread has left its receive
			this.endpoint.join(2000);
		} catch (InterruptedException e) {
			// stopping anyway
		}
		this.core.log(3, "EVENT,sip main thread stopped");
	}
	void handleMessage(int what, Object obj, int line, String s1, String s2) {
		this.core.log(5, "EVENT,message " + PhoneCore.intToStr(what));
	}
	public void onPacket(String ip, int port, byte[] data, int length, int localPort) {
		this.core.log(4, "EVENT,sip packet from " + ip + ":" + PhoneCore.intToStr(port) + " " + PhoneCore.intToStr(length) + " bytes");
	}
	SockListener line(int index) {
		return index >= 0 && index < this.lines.length ? this.lines[index] : null;
	}
	int countLines(int minState, int maxState) {
		int n = 0;
		for (SockListener l : this.lines) if (l != null && l.state >= minState && l.state <= maxState) n++;
		return n;
	}
	public int isInCall() { return countLines(6, 14); }
	public boolean hasCallInProgress() { return countLines(6, 11) > 0; }
	public boolean hasCallInSpeaking() { return countLines(12, 12) > 0; }
	public int getConnectedCallCount() { return countLines(12, 14); }
}
