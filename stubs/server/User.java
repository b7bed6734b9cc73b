package server;

// Stand-in server: one registered user.
public class User {
	public final String name;
	public String password;
	public String mobile;
	public boolean activated;
	public String code;

	public User(String name, String password, String mobile) {
		this.name = name;
		this.password = password;
		this.mobile = mobile;
	}
}
