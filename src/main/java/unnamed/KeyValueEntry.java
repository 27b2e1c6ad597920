package unnamed;

/**
 * A contact's phone: row id, type, label and number.
 */
public class KeyValueEntry {
	public int code;
	public int flags;
	public String label;
	public String value;
}
