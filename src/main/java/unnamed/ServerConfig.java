package unnamed;

// The server's host and port: the saved "Server"/"Port" stores, else the system properties
// server.host and server.port that the start command sets.
public class ServerConfig {
	public static String host = MainCanvas.readStringSetting(1);
	public static String port = MainCanvas.readStringSetting(2);

	static {
		// Static initializers run in order before this block, so a saved store value wins over the
		// property.
		if (host == null) {
			host = System.getProperty("server.host");
		}
		if (port == null) {
			port = System.getProperty("server.port");
		}
	}
}
