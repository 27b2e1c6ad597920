package unnamed;

import java.util.ArrayList;

/**
 * One contact record as the PC sends and receives it (see ContactsManager.appendContactData).
 */
public class DataHeader {
	public int personId;
	public String name;
	public String author;
	public String summary;
	public String homepage;
	public String notes;
	public int starred;
	public int ringtoneId;
	public int ringtoneExternal;
	public int primaryPhoneId;
	public int primaryOrganizationId;
	public int primaryEmailId;
	public int timesContacted;
	public int lastTimeContacted;
	public int photoLength;

	public int phoneCount;
	public KeyValueEntry[] phones;
	public int methodCount;
	public SectionDef[] methods;
	public int organizationCount;
	public OrganizationEntry[] organizations;

	public ArrayList pendingPhones = new ArrayList();
	public ArrayList pendingMethods = new ArrayList();
	public ArrayList pendingOrganizations = new ArrayList();

	public DataHeader() {
	}

	/**
	 * Reads one contact from the request in the item order that appendContactData writes.
	 *
	 * @param layout the record layout the PC uses (2, the only one)
	 */
	public DataHeader(ApiRequest request, int layout) {
		personId = request.readInt();
		name = request.readString();
		author = request.readString();
		summary = request.readString();
		homepage = request.readString();
		notes = request.readString();
		starred = request.readInt();
		ringtoneId = request.readInt();
		ringtoneExternal = request.readInt();
		primaryPhoneId = request.readInt();
		primaryEmailId = request.readInt();
		primaryOrganizationId = request.readInt();
		timesContacted = request.readInt();
		lastTimeContacted = request.readInt();
		photoLength = request.readInt();

		phoneCount = Math.max(request.readInt(), 0);
		phones = new KeyValueEntry[phoneCount];
		for (int i = 0; i < phoneCount; i++) {
			phones[i] = new KeyValueEntry();
			phones[i].id = request.readInt();
			phones[i].type = request.readInt();
			phones[i].label = request.readString();
			phones[i].number = request.readString();
		}

		methodCount = Math.max(request.readInt(), 0);
		methods = new SectionDef[methodCount];
		for (int i = 0; i < methodCount; i++) {
			methods[i] = new SectionDef();
			methods[i].id = request.readInt();
			methods[i].kind = request.readInt();
			methods[i].type = request.readInt();
			methods[i].label = request.readString();
			methods[i].auxData = request.readString();
			methods[i].data = request.readString();
		}

		organizationCount = Math.max(request.readInt(), 0);
		organizations = new OrganizationEntry[organizationCount];
		for (int i = 0; i < organizationCount; i++) {
			organizations[i] = new OrganizationEntry();
			organizations[i].id = request.readInt();
			organizations[i].type = request.readInt();
			organizations[i].label = request.readString();
			organizations[i].company = request.readString();
			organizations[i].title = request.readString();
		}
	}
}
