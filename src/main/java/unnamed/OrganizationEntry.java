package unnamed;

/**
 * A contact's organization: row id, type, label, company and title.
 */
public class OrganizationEntry {
	public int id;
	public int type;
	public String label;
	public String company;
	public String title;
}
