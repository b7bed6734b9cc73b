package unnamed;

// One row of the contact list: a group (type 0), a contact (1), the chat-rooms entry (3) or the album entry (4).
public class Contact {
	/**
	 * 99 is offline, so a new row counts as offline on every network until told otherwise.
	 */
	public int type, contactCount, overallPresence = 99, presence = 99, id, groupId;
	public boolean expanded = true;
	public String username, groupName, displayName, mobileNumber;
	public String msnUsername, yahooId, gtalkUsername, aimUsername;
	public int msnPresence = 99, yahooPresence = 99, gtalkPresence = 99, aimPresence = 99;

	// A group gets its name and id as groupName and groupId.
	public Contact(String name, int type, int presence, int id) {
		this.displayName = name;
		this.type = type;
		this.presence = presence;
		this.id = id;
		if (type == 0) {
			groupName = name;
			groupId = id;
		}
		overallPresence = bestPresence();
	}

	// Fills one value by its protocol field id (50 id ... 63 gtalkPresence); an empty name is none.
	public void setField(int fieldId, String value) {
		// An empty string becomes null, so it counts as no name in isMig33Only and in the label
		// fallbacks.
		if (value != null && value.length() == 0) {
			value = null;
		}
		int n = 99;
		try {
			// A missing or non-numeric value leaves n at 99, so numeric fields then read as
			// offline or as id 99.
			n = Integer.parseInt(value);
		} catch (Exception e) {
		}
		switch (fieldId) {
		case 50:
			id = n;
			break;
		case 51:
			groupId = n;
			break;
		case 52:
			displayName = value;
			break;
		case 53:
			mobileNumber = value;
			break;
		case 54:
			presence = n;
			break;
		case 55:
			msnUsername = value;
			break;
		case 56:
			msnPresence = n;
			break;
		case 57:
			username = value;
			break;
		case 58:
			yahooId = value;
			break;
		case 59:
			yahooPresence = n;
			break;
		case 60:
			aimUsername = value;
			break;
		case 61:
			aimPresence = n;
			break;
		case 62:
			gtalkUsername = value;
			break;
		case 63:
			gtalkPresence = n;
			break;
		default:
			// Unknown field ids change nothing and skip the presence update.
			return;
		}
		overallPresence = bestPresence();
	}

	// Only on the own network: a username and no IM name.
	public boolean isMig33Only() {
		return username != null && msnUsername == null && yahooId == null && aimUsername == null && gtalkUsername == null;
	}

	// The most available presence over all networks: online, then away, then busy, else offline.
	private int bestPresence() {
		int[] all = { presence, msnPresence, yahooPresence, aimPresence, gtalkPresence };
		// Online 1, then away 4, then busy 3; any other value counts as offline.
		int[] order = { 1, 4, 3 };
		for (int i = 0; i < order.length; i++) {
			for (int j = 0; j < all.length; j++) {
				if (all[j] == order[i]) {
					return order[i];
				}
			}
		}
		return 99;
	}
}
