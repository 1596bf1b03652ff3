import quarivia.SipStack;

/*
 * The library's example: two stacks register as 1001 and 1002 on the Kamailio of stubs/, 1001 calls
 * 1002, 1002 answers, the call runs a few seconds, 1001 hangs up, and both print the events they polled.
 */
public class TwoPhones {
	static SipStack phone(String user, int port) throws Exception {
		SipStack s = new SipStack();
		s.initialize();
		s.setParameter("workdir", java.nio.file.Files.createTempDirectory("phone" + user).toString());
		s.setParameter("localport", port);
		s.start();
		s.setCredentials(user, "pw" + user, "127.0.0.1:5060");
		s.register();
		return s;
	}
	static void print(String name, SipStack s) {
		for (String e = s.poll(); !e.isEmpty(); e = s.poll()) System.out.println(name + ": " + e);
	}
	public static void main(String[] args) throws Exception {
		SipStack alice = phone("1001", 25081), bob = phone("1002", 25082);
		while (!alice.isRegistered() || !bob.isRegistered()) Thread.sleep(100);
		alice.call(-1, "1002");
		while (bob.getLineStatus(1) != 9) Thread.sleep(50);
		bob.accept(1);
		Thread.sleep(3000);
		System.out.println("alice line: " + alice.getLineDetails(1));
		System.out.println("bob line:   " + bob.getLineDetails(1));
		alice.hangup();
		Thread.sleep(500);
		print("alice", alice);
		print("bob", bob);
		alice.exit();
		bob.exit();
	}
}
