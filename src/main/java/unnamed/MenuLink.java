package unnamed;

// A link item sent by the server for a menu: its label, URL and id.
public class MenuLink {
	public String label;
	public String url;
	public int id;

	/**
	 * Fields are stored as given, null included.
	 */
	public MenuLink(String label, String url, int id) {
		this.label = label;
		this.url = url;
		this.id = id;
	}
}
