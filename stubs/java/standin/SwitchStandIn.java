/*
 * Stand-in: a plain stand-in for the Nortel switch module of a bladecenter (a device that cannot
 * be had here). It speaks the telnet CLI that NortelSwitch drives and keeps the VLANs of each
 * port in memory.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: SwitchStandIn [--address A] [--port P]  (defaults 127.0.0.1 and 23).
 */
public class SwitchStandIn implements Runnable {

	private static final String PROMPT = ">> Main# ";
	private static final int PORTS = 22;
	private static final Pattern VLAN_CMD = Pattern.compile("/cfg/l2/vlan (\\d+)/(add|rem) (\\d+)");
	private static final Pattern INFO_CMD = Pattern.compile("/info/port (\\d+)");

	private final ServerSocket server;

	private volatile Thread acceptor;

	/** The active VLANs of each port. */
	private final Map<Integer, TreeSet<Integer>> active = new HashMap<Integer, TreeSet<Integer>>();

	public SwitchStandIn(String address, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
		for (int p = 1; p <= PORTS; p++) {
			active.put(p, new TreeSet<Integer>(Collections.singleton(1)));
		}
	}

	public static void main(String[] args) throws IOException {
		String address = "127.0.0.1";
		int port = 23;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--address")) {
				address = args[i + 1];
			} else if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		System.out.println("Switch stand-in listening on " + address + ":" + port);
		new SwitchStandIn(address, port).run();
	}

	/** Serves sessions until the server socket is closed. */
	public void run() {
		acceptor = Thread.currentThread();
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> session(socket));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Stops serving; the port is free when this returns. */
	public void close() throws IOException, InterruptedException {
		server.close();
		if (acceptor != null) {
			acceptor.join();
		}
	}

	private static String label(int port) {
		return port <= 14 ? "INT" + port : port >= 17 ? "EXT" + (port - 16) : "MGT" + (port - 14);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\r') {
				return sb.toString().trim();
			} else if (c != '\n') {
				sb.append((char) c);
			}
		}
		return sb.length() > 0 ? sb.toString().trim() : null;
	}

	private void session(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			Map<Integer, TreeSet<Integer>> pending = copy();
			say(out, "Enter username: ");
			// The username and password are read and thrown away, so any credentials log on; a
			// real switch module checks them at log-on.
			readLine(in);
			say(out, "Enter password: ");
			readLine(in);
			say(out, "\r\n" + PROMPT);
			boolean saved = false;
			String line;
			while ((line = readLine(in)) != null) {
				Matcher vlan = VLAN_CMD.matcher(line);
				Matcher info = INFO_CMD.matcher(line);
				if (vlan.matches() && Integer.parseInt(vlan.group(3)) >= 1 && Integer.parseInt(vlan.group(3)) <= PORTS) {
					TreeSet<Integer> vlans = pending.get(Integer.parseInt(vlan.group(3)));
					if (vlan.group(2).equals("add")) {
						vlans.add(Integer.parseInt(vlan.group(1)));
					} else {
						vlans.remove(Integer.parseInt(vlan.group(1)));
					}
				} else if (info.matches() && Integer.parseInt(info.group(1)) >= 1 && Integer.parseInt(info.group(1)) <= PORTS) {
					int port = Integer.parseInt(info.group(1));
					StringBuilder row = new StringBuilder("Alias   Port   Tag   VLAN(s)\r\n");
					row.append(label(port)).append("   ").append(label(port)).append("   y   ");
					synchronized (active) {
						for (int v : active.get(port)) {
							row.append(v).append(' ');
						}
					}
					say(out, row + "\r\n* = PVID is tagged.\r\n");
				} else if (line.equals("apply")) {
					synchronized (active) {
						active.clear();
						active.putAll(pending);
						pending = copy();
					}
					say(out, "Changes applied.\r\n");
				} else if (line.equals("save")) {
					say(out, "Request to save the configuration. Confirm saving [y/n]: ");
					if ("y".equals(readLine(in))) {
						say(out, "Configuration saved.\r\n");
						saved = true;
						say(out, PROMPT);
						continue;
					}
				} else if (line.equals("exit")) {
					if (!saved) {
						say(out, "Unapplied changes will be lost. Confirm exit [y/n]: ");
						if (!"y".equals(readLine(in))) {
							say(out, PROMPT);
							continue;
						}
					}
					say(out, "\r\n-- Goodbye --\r\n");
					return;
				} else if (!line.isEmpty() && !line.startsWith("/cfg/")) {
					say(out, "Error: unknown command " + line + "\r\n");
				}
				saved = false;
				say(out, PROMPT);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private Map<Integer, TreeSet<Integer>> copy() {
		Map<Integer, TreeSet<Integer>> result = new HashMap<Integer, TreeSet<Integer>>();
		synchronized (active) {
			for (Map.Entry<Integer, TreeSet<Integer>> e : active.entrySet()) {
				result.put(e.getKey(), new TreeSet<Integer>(e.getValue()));
			}
		}
		return result;
	}

	private static void say(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
