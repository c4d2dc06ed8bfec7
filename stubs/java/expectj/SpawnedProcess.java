/*
 * Stand-in: a small working replacement for ExpectJ 1.x (not served by Maven Central),
 * written from what this project calls. The matching is done by expectit.
 */
package expectj;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.Result;
import net.sf.expectit.matcher.Matchers;

/**
 * A running session: waits for text in what it reads and sends text to it.
 */
public class SpawnedProcess {

	private final Expect expect;

	private final AutoCloseable target;

	private String buffer = "";

	SpawnedProcess(InputStream in, OutputStream out, AutoCloseable target, String logfile, long timeoutSeconds) throws IOException {
		// Daemon reader threads: a session that is never stopped does not keep the program running.
		ExpectBuilder builder = new ExpectBuilder().withInputs(in).withOutput(out)
				.withTimeout(timeoutSeconds, TimeUnit.SECONDS).withExceptionOnFailure()
				.withExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}));
		if (logfile != null) {
			builder.withEchoInput(new FileWriter(logfile, true));
		}
		this.expect = builder.build();
		this.target = target;
	}

	/** Waits for the text, up to the timeout. */
	public void expect(String text) throws ExpectJException {
		try {
			Result result = expect.expect(Matchers.contains(text));
			buffer = result.getBefore() + result.group();
		} catch (IOException e) {
			throw new ExpectJException("Did not get '" + text + "'", e);
		}
	}

	/** The text read since the previous match, up to and including the last one. */
	public String expect_out_buffer() {
		return buffer;
	}

	public void send(String text) throws ExpectJException {
		try {
			expect.send(text);
		} catch (IOException e) {
			throw new ExpectJException("Could not send", e);
		}
	}

	public void stop() {
		try {
			expect.close();
			target.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
