package unnamed;

// SKELETON: one roster row (issue "Contact list").
public class Contact {
	public int type, contactCount, overallPresence = 99, presence = 99, id, groupId;
	public boolean expanded;
	public String username, groupName, displayName, mobileNumber;
	public String msnUsername, yahooId, gtalkUsername, aimUsername;
	public int msnPresence = 99, yahooPresence = 99, gtalkPresence = 99, aimPresence = 99;

	public Contact(String name, int type, int presence, int id) {
		this.displayName = name;
		this.type = type;
		this.presence = presence;
		this.id = id;
	}

	public void setField(int fieldId, String value) {
		if (fieldId == 57) {
			username = value;
		}
	}

	public boolean isMig33Only() {
		return false;
	}
}
