package unnamed;

// One row of a FormScreen: a field, a label line, a gap, a button or one line of a check option.
public class MenuItem {
	public int type;
	public boolean firstLine;
	public boolean checked;
	public String value;
	public String label;

	public MenuItem(boolean checked, String value, int type, String label) {
		// This form always makes a first line.
		this(true, checked, value, type, label);
	}

	public MenuItem(boolean firstLine, boolean checked, String value, int type, String label) {
		this.firstLine = firstLine;
		this.checked = checked;
		this.value = value;
		this.type = type;
		this.label = label;
	}
}
