package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Field;
import unnamed.Packet;

// Stand-in server: one client link. By TCP packets go straight out; by HTTP they wait for the next poll.
public class Session {
	public User user;
	public int presence = 99;
	final String id;
	private final DataOutputStream tcp;
	private final ByteArrayOutputStream held = new ByteArrayOutputStream();
	long lastSeen = System.currentTimeMillis();

	Session(String id, DataOutputStream tcp) {
		this.id = id;
		this.tcp = tcp;
	}

	public synchronized void push(Packet r) {
		try {
			r.write(tcp != null ? tcp : new DataOutputStream(held));
			if (tcp != null) {
				tcp.flush();
			}
		} catch (IOException e) {
			// the link is gone; its reader ends the session
		}
	}

	synchronized byte[] take() {
		byte[] b = held.toByteArray();
		held.reset();
		lastSeen = System.currentTimeMillis();
		return b;
	}

	// Answers request r: type 1 done, or 0 refused; field 1 the request type, 2 the text.
	public Packet answer(Packet r, boolean done, String text) {
		Packet a = new Packet((short) (done ? 1 : 0));
		a.addField(new Field((short) 1, r.type));
		if (text != null) {
			a.addField(new Field((short) 2, text));
		}
		return a;
	}

	public void ok(Packet r, String text) {
		push(answer(r, true, text));
	}

	public void fail(Packet r, String text) {
		push(answer(r, false, text));
	}
}
