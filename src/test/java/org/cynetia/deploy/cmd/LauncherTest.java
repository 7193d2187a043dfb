/*
 * Runs Launcher.main end to end, capturing everything it prints, and checks usage text, listings,
 * logs, deploy, undeploy and rollback results and input errors. One agent started once serves
 * every test and keeps its history and deployed revs across them. Each run first rewrites
 * account.properties in the working directory.
 */
package org.cynetia.deploy.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.cynetia.deploy.stub.StubAgent;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Launcher.main as a user does, in target/, against the stand-in agent. */
public class LauncherTest {
	@BeforeClass
	public static void startAgent() throws Exception {
		// The server is built and its socket bound on this thread, so a bad data file or
		// agent.properties fails setup; serve blocks, so it runs apart.
		Thread agent = new Thread(StubAgent.server("../stubs/agent.data")::serve);
		// serve never returns, so only a daemon thread lets the JVM exit after the tests.
		agent.setDaemon(true);
		agent.start();
	}

	/** Returns what Launcher prints with this account.properties (none for null). */
	private static String runAs(String account, String... args) throws Exception {
		File accountFile = new File("account.properties");
		// Deleting first means a null account runs with no file at all.
		accountFile.delete();
		if (account != null) {
			Files.writeString(accountFile.toPath(), account);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// Errors share the capture stream, so the returned string holds both kinds of output in
		// print order.
		System.setErr(System.out);
		try {
			Launcher.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return out.toString("UTF-8");
	}

	private static String run(String... args) throws Exception {
		return runAs("username=alice\npassword=secret", args);
	}

	@Test
	public void noArguments() throws Exception {
		String out = run();
		assertTrue(out, out.contains("-instruction <operation>") && out.endsWith("[component]:\nweb\napi\n"));
		assertTrue(runAs("username=alice\npassword=wrong").contains("[WARN]"));
	}

	@Test
	public void list() throws Exception {
		String out = run("-list", "web");
		String dashes = " +\n---------------   ------------------  -------------------\n";
		// Columns are padded to the dash widths plus the gaps: rev and 15 spaces make 18
		// characters, matching 15 dashes and 3 spaces, so timestamp starts where the second dash
		// run does.
		assertTrue(out, out.matches("(?s).*\nrev {15}timestamp {11}ext" + dashes + "1 {17}2026-11-02T10:15 {4}first-release.*"));
		assertTrue(out, out.matches("(?s).*\njoinpoint {9}category {12}group" + dashes + "web-dev-1 {9}tomcat {14}dev.*"));
		// The second account does not reach web, and Launcher reports the component as an illegal
		// argument.
		assertEquals("[ERROR] IllegalArgument: web\n", runAs("username=bob\npassword=bob123", "-list", "web"));
	}

	@Test
	public void logOfComponentAndOfJoinpoint() throws Exception {
		// Output is ignored; this only records a deploy on api-prod-1 for the logs below.
		run("-component", "api", "-instruction", "deploy", "-rev", "1", "-joinpoint", "api-prod-1");
		assertTrue(run("-log", "api").matches("(?s)\\[api log\\]:\n.*\napi-prod-1 +1 +deploy +alice +2.*"));
		assertTrue(run("-log", "api", "-joinpoint", "api-prod-1").matches("(?s)\\[api on api-prod-1\\]:\n.*\n1 +deploy +alice +2.*"));
		// The joinpoint log keeps only that joinpoint's records, so nothing done on api-prod-1
		// appears.
		assertTrue(!run("-log", "api", "-joinpoint", "api-dev-1").contains("alice"));
	}

	@Test
	public void deployLatestOnDevByDefault() throws Exception {
		// With neither -rev nor -joinpoint, rev 3 lands on both dev joinpoints.
		assertEquals("[SUCCESS] statusCode: 200  ext: deploy web-dev-1@3 web-dev-2@3\n", run("-component", "web", "-instruction", "deploy"));
		assertTrue(run("-component", "web", "-instruction", "deploy", "-rev", "2").endsWith("deploy web-dev-1@2 web-dev-2@2\n"));
		assertTrue(!run("-component", "web", "-instruction", "deploy", "-rev", "x").contains("[SUCCESS]"));
	}

	@Test
	public void undeploy() throws Exception {
		run("-component", "web", "-instruction", "deploy", "-joinpoint", "prod");
		assertTrue(run("-component", "web", "-instruction", "undeploy", "-joinpoint", "web-prod-1").startsWith("[SUCCESS] statusCode: 200"));
		assertTrue(run("-component", "web", "-instruction", "undeploy", "-joinpoint", "prod").startsWith("[FAIL] statusCode: 404"));
	}

	@Test
	public void rollbackToEarlierRev() throws Exception {
		run("-component", "web", "-instruction", "deploy", "-rev", "1");
		run("-component", "web", "-instruction", "deploy", "-rev", "2");
		// Rollback drops the rev pushed last on each dev joinpoint, so it returns to 1 whatever
		// earlier tests deployed there.
		assertTrue(run("-component", "web", "-instruction", "rollback").endsWith("rollback web-dev-1@1 web-dev-2@1\n"));
	}

	@Test
	public void checks() throws Exception {
		assertTrue(runAs(null).startsWith("[ERROR]"));
		assertTrue(runAs("username=alice\npassword= ").startsWith("[ERROR] account.properties"));
		assertEquals("-component and -instruction must NOT be null.\n", run("-component", "web"));
		assertEquals("[FAIL] unknown instruction: restart\n", run("-component", "web", "-instruction", "restart"));
	}
}
