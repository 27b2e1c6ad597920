package unnamed;

/**
 * A contact's phone: row id, type, label and number.
 */
public class KeyValueEntry {
	public int id;
	public int type;
	public String label;
	public String number;
}
