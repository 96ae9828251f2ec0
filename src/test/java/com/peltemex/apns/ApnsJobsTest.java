/*
 * Exercises ApnsPushFactory, ApnsServiceUtil, BatchSumApnsService and PeltemexApnsDelegate end to
 * end against the gateway process launched from stubs/ApnsGateway.java. Before any test runs, the
 * class starts that process, copies its output lines into gateway and tees System.err into log.
 * Tests then push notifications and poll those buffers with regular expressions until the expected
 * line appears. The gateway names "production" or "sandbox" in each line, which tells a test which
 * endpoint a service reached. Both buffers are shared by all tests and never cleared, so each test
 * uses its own alert text.
 */
package com.peltemex.apns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.notnoop.apns.DeliveryError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job against the stand-in gateway of stubs/, started as the README starts it; surefire
 * gives this JVM the hosts file and trust store of stubs/.
 */
public class ApnsJobsTest {
	static final String CERT = "stubs/apns.p12";
	static final String PASSWORD = "apnsstub";
	static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	/** what the stand-in prints, and what the delegate logs through slf4j-simple to System.err */
	static final StringBuffer gateway = new StringBuffer();
	static final StringBuffer log = new StringBuffer();
	static Process stub;
	/**
	 * Captured at class load, before startGateway replaces System.err; the tee writes through it
	 * and stopGateway restores it.
	 */
	static PrintStream err = System.err;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Every byte written to System.err, including the delegate's log lines, goes on to the
		// original stream and into log, where await can find it.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				log.append((char) b);
			}
		}, true));
		// Merging the child's stderr into stdout lets the one reader thread below drain all of its
		// output.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApnsGateway.java").redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;) {
						err.println("stand-in: " + line);
						gateway.append(line).append('\n');
					}
				} catch (Exception e) {
				}
			}
		};
		// Daemon so this reader, blocked in readLine until the process ends, cannot keep the JVM
		// alive.
		reader.setDaemon(true);
		reader.start();
		// The gateway binds production before sandbox, so once the sandbox ready line appears,
		// both are listening.
		await(gateway, "sandbox gateway listening");
	}

	@AfterClass
	public static void stopGateway() {
		stub.destroy();
		System.setErr(err);
	}

	static String payload(String alert) {
		return "{\"aps\":{\"alert\":\"" + alert + "\"}}";
	}

	/**
	 * StringBuffer is a CharSequence, so the matcher scans the live buffer and counts
	 * non-overlapping matches.
	 */
	static int count(StringBuffer out, String regex) {
		Matcher m = Pattern.compile(regex).matcher(out);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/**
	 * Polls every 100 ms for at most 200 tries, about 20 seconds, then fails with the regex in the
	 * message.
	 */
	static void await(StringBuffer out, String regex) throws InterruptedException {
		for (int i = 0; i < 200 && count(out, regex) == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue("never seen: " + regex, count(out, regex) > 0);
	}

	static ApnsPushFactory factory(boolean production) {
		ApnsPushFactory factory = new ApnsPushFactory(new File(CERT), PASSWORD);
		factory.setDelegate(new PeltemexApnsDelegate());
		factory.setProduction(production);
		return factory;
	}

	@Test
	public void factoryPushesToSandboxUnlessProductionIsSet() throws Exception {
		ApnsPushFactory sandbox = factory(false);
		sandbox.init();
		sandbox.getApnsService().push(TOKEN, payload("factory sandbox"));
		// The gateway prints the token in lower-case hex and accepts only 32-byte tokens, so this
		// match shows TOKEN was sent as 32 bytes.
		await(gateway, "sandbox gateway: received .*token=" + TOKEN + " .*factory sandbox");

		ApnsPushFactory production = factory(true);
		production.init();
		production.getApnsService().push(TOKEN, payload("factory production"));
		await(gateway, "production gateway: received .*factory production");
	}

	@Test
	public void factoryAppliesQueuePoolAndCacheSettings() throws Exception {
		ApnsPushFactory factory = factory(false);
		factory.setQueue(true);
		factory.setPoolConnections(2);
		factory.setErrorDetection(false);
		factory.setCacheLength(200);
		factory.setAutoAdjustCacheLength(false);
		factory.init();
		factory.getApnsService().push(TOKEN, payload("factory settings"));
		await(gateway, "sandbox gateway: received .*factory settings");
	}

	/**
	 * Expects a missing certificate to surface from init as NullPointerException, not from the
	 * constructor.
	 */
	@Test(expected = NullPointerException.class)
	public void factoryWithMissingCertificateFailsOnInit() {
		new ApnsPushFactory(new File("stubs/missing.p12"), PASSWORD).init();
	}

	@Test
	public void utilServicesDeliverToProduction() throws Exception {
		// No production flag is passed, yet each of these services must reach the production
		// gateway.
		ApnsServiceUtil.getOneApnsService(CERT, PASSWORD).push(TOKEN, payload("util one"));
		ApnsServiceUtil.getPoolApnsService(CERT, PASSWORD, 2).push(TOKEN, payload("util pool"));
		ApnsServiceUtil.getQueApnsService(CERT, PASSWORD, 2, null).push(TOKEN, payload("util queue"));
		ApnsServiceUtil.getBatchApnsService(CERT, PASSWORD, 1, 2, null).push(TOKEN, payload("util batch"));
		for (String kind : new String[] { "one", "pool", "queue", "batch" }) {
			await(gateway, "production gateway: received .*util " + kind);
		}
	}

	@Test
	public void batchParksServiceAfterOneSendSizePushes() throws Exception {
		// The single queued service stays queued after pushes 1 and 2 and leaves the queue on push
		// 3.
		BatchSumApnsService batch = new BatchSumApnsService(factory(false), 3, 600, 1);
		batch.push(TOKEN, payload("batch 1"));
		assertEquals(1, batch.getApnsQueue().size());
		batch.push(TOKEN, payload("batch 2"));
		assertEquals(1, batch.getApnsQueue().size());
		batch.push(TOKEN, payload("batch 3"));
		assertEquals(0, batch.getApnsQueue().size());

		// with no sleep time the service goes straight back into the queue
		BatchSumApnsService noSleep = new BatchSumApnsService(factory(false), 1, 0, 1);
		noSleep.push(TOKEN, payload("no sleep"));
		assertEquals(1, noSleep.getApnsQueue().size());
	}

	@Test
	public void batchStopsConnectionAfterSleepSizeAndCloseSleeps() throws Exception {
		BatchSumApnsService batch = new BatchSumApnsService(factory(false), 1, 1, 1, 1);
		batch.push(TOKEN, payload("reconnect 1"));
		await(gateway, "sandbox gateway: received .*reconnect 1");
		// The second push must open exactly one more connection, showing the first was stopped in
		// between.
		int connections = count(gateway, "sandbox gateway: connection");
		batch.push(TOKEN, payload("reconnect 2"));
		await(gateway, "sandbox gateway: received .*reconnect 2");
		assertEquals(connections + 1, count(gateway, "sandbox gateway: connection"));

		// a stopped queued service cannot push again, so a new one must take its place
		ApnsPushFactory queued = factory(false);
		queued.setQueue(true);
		BatchSumApnsService queuedBatch = new BatchSumApnsService(queued, 1, 1, 1, 1);
		queuedBatch.push(TOKEN, payload("queued reconnect 1"));
		queuedBatch.push(TOKEN, payload("queued reconnect 2"));
		await(gateway, "sandbox gateway: received .*queued reconnect 2");
	}

	@Test
	public void delegateLogsGatewayErrorsAsText() throws Exception {
		ApnsPushFactory factory = factory(false);
		factory.init();
		factory.getApnsService().push("abcd", payload("short token"));
		// The gateway refuses the two-byte token with status 5, and the delegate must log that as
		// text.
		await(log, "ios notice code:5,info:invalid token size");

		// Called directly with message id 77, with no network involved.
		new PeltemexApnsDelegate().connectionClosed(DeliveryError.UNKNOWN, 77);
		assertTrue(log.indexOf("messageid:77 send error, ios notice code:-2,info:unknown") >= 0);
	}
}
