/*
 * Stand-in: a small working replacement for ExpectJ 1.x (not served by Maven Central),
 * written from what this project calls. The matching is done by expectit.
 */
package expectj;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Starts sessions to talk to: a TCP connection or a process.
 */
public class ExpectJ {

	private final String logfile;

	private final long timeoutSeconds;

	/**
	 * @param logfile        file that gets a copy of what is read, or null
	 * @param timeoutSeconds how long an expect waits
	 */
	public ExpectJ(String logfile, long timeoutSeconds) {
		this.logfile = logfile;
		this.timeoutSeconds = timeoutSeconds;
	}

	public SpawnedProcess spawn(InetAddress host, int port) throws IOException {
		Socket socket = new Socket(host, port);
		return new SpawnedProcess(socket.getInputStream(), socket.getOutputStream(), socket, logfile, timeoutSeconds);
	}

	/** Starts the command line as a process; its error output is read with its output. */
	public SpawnedProcess spawn(String command) throws ExpectJException {
		try {
			Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
			return new SpawnedProcess(process.getInputStream(), process.getOutputStream(), process::destroy, logfile, timeoutSeconds);
		} catch (IOException e) {
			throw new ExpectJException("Could not start " + command, e);
		}
	}
}
