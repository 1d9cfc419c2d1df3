/*
 * Runs a connection attempt on its own thread and hands the resulting socket to another thread:
 * run() connects and calls setSocket(), which stores the socket, marks it available and notifies,
 * while getSocket() waits for that signal.
 */
package velmelio;

import java.net.Socket;

class Connector implements Runnable {

	static final String CVSId = "$Id";

	lm_handle job;
	byte resp[];
	byte msg[];
	int port;
	String node;
	Socket s;
	boolean available;

	Connector(lm_handle job_a, byte msg_a[], int port_a,
		String node_a, byte resp_a[]) {
		available = false;
		job = job_a;
		msg = msg_a;
		port = port_a;
		node = node_a;
		resp = resp_a;
	}
	/**
	 * Waits at most wait_seconds, returning null if no result arrived; zero waits until notified.
	 */
	protected synchronized Socket getSocket(int wait_seconds) {
		if (available) return s;
		/* Otherwise we need to wait */
		try {
			wait(wait_seconds * 1000);
		} catch (InterruptedException e) {}
		if (available) return s;
		return null;
	}
	public void run() {
		Socket s = l_connect.l_basic_conn(job, msg, port, node, resp);
		setSocket(s);
	}
	protected synchronized void setSocket(Socket s_a) {
		s = s_a;
		available = true;
		notify();
	}
}
