package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// One packet: a short type and its fields by short id. The wire format is described in ServerConnection.
public class Packet {
	public short type;
	private Vector fields = new Vector();

	public Packet(short type) {
		this.type = type;
	}

	// A field with an id already present replaces the old one.
	public void addField(Field field) {
		for (int i = 0; i < fields.size(); i++) {
			if (((Field) fields.elementAt(i)).id == field.id) {
				fields.setElementAt(field, i);
				return;
			}
		}
		fields.addElement(field);
	}

	public byte[] getBytes(short id) {
		for (int i = 0; i < fields.size(); i++) {
			if (((Field) fields.elementAt(i)).id == id) {
				return ((Field) fields.elementAt(i)).data;
			}
		}
		return null;
	}

	public String getString(short id) {
		byte[] data = getBytes(id);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform's default encoding if UTF-8 is not supported.
			return new String(data);
		}
	}

	// A missing or non-numeric field reads as -1.
	public int getValue(short id) {
		try {
			// A missing field gives a null string, whose parse fails, so it reads as -1 like a
			// stored "-1".
			return Integer.parseInt(getString(id));
		} catch (Exception e) {
			return -1;
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(type);
		// The field count is written as a short and each length as an int, matching read().
		out.writeShort(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.elementAt(i);
			out.writeShort(field.id);
			out.writeInt(field.data.length);
			out.write(field.data);
		}
	}

	public static Packet read(DataInputStream in) throws IOException {
		Packet record = new Packet(in.readShort());
		int count = in.readShort();
		// Unlike addField, read keeps duplicate ids; getBytes returns the first.
		for (int i = 0; i < count; i++) {
			short id = in.readShort();
			// A negative length throws NegativeArraySizeException, not IOException.
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			record.fields.addElement(new Field(id, data));
		}
		return record;
	}
}
