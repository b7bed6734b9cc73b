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
	final List<ProfileRecord> got = Collections.synchronizedList(new ArrayList<ProfileRecord>());
	final DataOutputStream out;

	Peer(String name) throws Exception {
		Socket s = new Socket("localhost", App.server.port());
		out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		new Thread(() -> {
			try {
				while (true) {
					got.add(ProfileRecord.read(in));
				}
			} catch (Exception e) {
			}
		}).start();
		assertEquals(1, ask(200, name, "pw").type);
	}

	// A packet whose field i+1 is values[i].
	static ProfileRecord packet(int type, String... values) {
		ProfileRecord r = new ProfileRecord((short) type);
		for (int i = 0; i < values.length; i++) {
			r.addField(new Field((short) (i + 1), values[i]));
		}
		return r;
	}

	ProfileRecord ask(int type, String... values) throws Exception {
		return ask(packet(type, values));
	}

	// Sends the request and takes its answer: type 0 or 1 whose field 1 is the request type.
	ProfileRecord ask(ProfileRecord request) throws Exception {
		request.write(out);
		return take(a -> a.type <= 1 && a.getValue((short) 1) == request.type);
	}

	// Waits for the first packet that matches, removes it and gives it.
	ProfileRecord take(Predicate<ProfileRecord> p) throws Exception {
		ProfileRecord[] r = new ProfileRecord[1];
		App.waitFor(() -> {
			synchronized (got) {
				r[0] = got.stream().filter(p).findFirst().orElse(null);
				return r[0] != null && got.remove(r[0]);
			}
		});
		return r[0];
	}

	boolean has(Predicate<ProfileRecord> p) {
		synchronized (got) {
			return got.stream().anyMatch(p);
		}
	}
}
