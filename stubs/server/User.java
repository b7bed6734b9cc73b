package server;

// Stand-in server: one registered user.
public class User {
	public final String name;
	public String password;
	public String mobile;
	public boolean activated;
	public String code;
	public String[] imLogin = new String[8]; // Im: saved login (name, password) of MSN, Yahoo, AIM, GTalk
	public boolean[] imOn = new boolean[4]; // Im: signed in to MSN, Yahoo, AIM, GTalk

	public User(String name, String password, String mobile) {
		this.name = name;
		this.password = password;
		this.mobile = mobile;
	}
}
