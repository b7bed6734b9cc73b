package unnamed;

// One field of a packet: a short id and its bytes. Text travels as UTF-8, numbers as decimal text.
public class Field {
	public short id;
	public byte[] data;

	public Field(short id, String value) {
		this.id = id;
		try {
			this.data = value == null ? new byte[0] : value.getBytes("UTF-8");
		} catch (Exception e) {
			// Reached only for a non-null value when UTF-8 is unavailable, and then the platform
			// default charset is used.
			this.data = value.getBytes();
		}
	}

	public Field(short id, byte value) {
		this(id, String.valueOf(value));
	}

	public Field(short id, int value) {
		this(id, String.valueOf(value));
	}

	public Field(short id, byte[] data) {
		this.id = id;
		this.data = data == null ? new byte[0] : data;
	}
}
