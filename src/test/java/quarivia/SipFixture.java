package quarivia;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;

/** The two stacks of StackFixture registered on the Kamailio of stubs/ as 1001 (a) and 1002 (b). */
abstract class SipFixture extends StackFixture {
	@BeforeAll
	static void registerStacks() {
		for (SipStack s : new SipStack[] { a, b }) {
			String user = s == a ? "1001" : "1002";
			s.setCredentials(user, "pw" + user, "127.0.0.1:5060");
			s.register();
		}
		waitFor(() -> a.isRegistered() && b.isRegistered(), 5000);
		while (!a.poll().isEmpty() || !b.poll().isEmpty()) { }
	}
	static boolean waitFor(java.util.function.BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) PhoneCore.sleepMs(20);
		return c.getAsBoolean();
	}
	/** The location table (db_text) of the running Kamailio that stubs/kamailio.sh started; folders of ended ones are skipped. */
	static String location() throws Exception {
		try (var dirs = Files.newDirectoryStream(Path.of("/tmp"), "kamailio.*")) {
			for (Path d : dirs) {
				Path pid = d.resolve("kamailio.pid");
				if (Files.exists(pid) && ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).isPresent())
					return Files.readString(d.resolve("location"));
			}
		}
		return "";
	}
}
