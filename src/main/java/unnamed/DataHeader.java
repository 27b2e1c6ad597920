package unnamed;

import java.util.ArrayList;

/**
 * One contact record as the PC sends and receives it (see ContactsManager.appendContactData):
 * version is the person id, title the name, license the notes, flags the starred state.
 */
public class DataHeader {
	public int version;
	public String title;
	public String author;
	public String summary;
	public String homepage;
	public String license;
	public int flags;
	public int reserved1;
	public int reserved2;
	public int reserved3;
	public int reserved4;
	public int reserved5;
	public int stringOffset;
	public int entryOffset;
	public int reserved6;

	public int entryCount;
	public KeyValueEntry[] entries;
	public int sectionCount;
	public SectionDef[] sections;
	public int recordCount;
	public OrganizationEntry[] records;

	public ArrayList pending = new ArrayList();
	public ArrayList pendingSections = new ArrayList();
	public ArrayList pendingRecords = new ArrayList();

	public DataHeader() {
	}

	/**
	 * Reads one contact from the request in the item order that appendContactData writes.
	 *
	 * @param layout the record layout the PC uses (2, the only one)
	 */
	public DataHeader(ApiRequest request, int layout) {
		version = request.readInt();
		title = request.readString();
		author = request.readString();
		summary = request.readString();
		homepage = request.readString();
		license = request.readString();
		flags = request.readInt();
		reserved1 = request.readInt();
		reserved2 = request.readInt();
		reserved3 = request.readInt();
		reserved5 = request.readInt();
		reserved4 = request.readInt();
		stringOffset = request.readInt();
		entryOffset = request.readInt();
		reserved6 = request.readInt();

		entryCount = Math.max(request.readInt(), 0);
		entries = new KeyValueEntry[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entries[i] = new KeyValueEntry();
			entries[i].code = request.readInt();
			entries[i].flags = request.readInt();
			entries[i].label = request.readString();
			entries[i].value = request.readString();
		}

		sectionCount = Math.max(request.readInt(), 0);
		sections = new SectionDef[sectionCount];
		for (int i = 0; i < sectionCount; i++) {
			sections[i] = new SectionDef();
			sections[i].id = request.readInt();
			sections[i].kind = request.readInt();
			sections[i].type = request.readInt();
			sections[i].label = request.readString();
			sections[i].auxData = request.readString();
			sections[i].data = request.readString();
		}

		recordCount = Math.max(request.readInt(), 0);
		records = new OrganizationEntry[recordCount];
		for (int i = 0; i < recordCount; i++) {
			records[i] = new OrganizationEntry();
			records[i].id = request.readInt();
			records[i].type = request.readInt();
			records[i].label = request.readString();
			records[i].company = request.readString();
			records[i].title = request.readString();
		}
	}
}
