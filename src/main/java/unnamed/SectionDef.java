package unnamed;

/**
 * A contact method: row id, kind, type, label, aux data and data.
 */
public class SectionDef {
	public int id;
	public int kind;
	public int type;
	public String label;
	public String auxData;
	public String data;
}
