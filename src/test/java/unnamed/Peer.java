package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

// A second user as a raw TCP client of the stand-in server: it logs in and keeps every packet it gets in got.
class Peer {
	final List<Packet> got = Collections.synchronizedList(new ArrayList<Packet>());
	final DataOutputStream out;

	Peer(String name) throws Exception {
		Socket s = new Socket("localhost", App.server.port());
		out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		// Any exception, such as the socket closing, ends this reader silently; after that, got no
		// longer grows.
		new Thread(() -> {
			try {
				while (true) {
					got.add(Packet.read(in));
				}
			} catch (Exception e) {
			}
		}).start();
		// Login is type 200 with name and password, and only an answer of type 1 counts.
		assertEquals(1, ask(200, name, "pw").type);
	}

	// A packet whose field i+1 is values[i].
	static Packet packet(int type, String... values) {
		Packet r = new Packet((short) type);
		for (int i = 0; i < values.length; i++) {
			r.addField(new Field((short) (i + 1), values[i]));
		}
		return r;
	}

	Packet ask(int type, String... values) throws Exception {
		return ask(packet(type, values));
	}

	// Sends the request and takes its answer: type 0 or 1 whose field 1 is the request type.
	Packet ask(Packet request) throws Exception {
		request.write(out);
		// Answers are matched by type and field 1 only. An unclaimed answer to an earlier request
		// of the same type would be taken first.
		return take(a -> a.type <= 1 && a.getValue((short) 1) == request.type);
	}

	// Waits for the first packet that matches, removes it and gives it.
	Packet take(Predicate<Packet> p) throws Exception {
		Packet[] r = new Packet[1];
		App.waitFor(() -> {
			// A synchronizedList locks on itself, so streaming it needs this lock. Find and remove
			// then happen as one step against the reader's add.
			synchronized (got) {
				r[0] = got.stream().filter(p).findFirst().orElse(null);
				return r[0] != null && got.remove(r[0]);
			}
		});
		return r[0];
	}

	boolean has(Predicate<Packet> p) {
		synchronized (got) {
			return got.stream().anyMatch(p);
		}
	}
}
