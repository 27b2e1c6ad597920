/*
 * Serves contact and group requests against the Android Contacts provider. Each public method
 * takes a Context and an ApiRequest and reads its parameters from the request in order. It then
 * queries or changes the People, Phones, ContactMethods, Organizations, Photos, Groups and
 * GroupMembership tables through the ContentResolver. It reports back by setting a ResultCode tag
 * and, for most reads, a list of byte-array items in which counts come before the entries they
 * describe. getContact and listAllContacts fill DataHeader records and write them out through
 * appendContactData; updateContact builds a DataHeader from the request and reconciles the stored
 * rows with it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

/**
 * The only fields are static: the shared instance and the column projections. A call therefore
 * depends only on its Context and ApiRequest arguments, and nothing is carried over from one
 * request to the next.
 */
public class ContactsManager {

	/**
	 * People columns fetched by listContactsPage for one page of contacts. listAllContacts spells
	 * out the same columns inline, so a change here does not reach it.
	 */
	public static final String[] contactProjection = {
		People._ID, 
		People.NAME, 
		People.STARRED, 
		People.NOTES, 
		People.PRIMARY_EMAIL_ID,
		People.PRIMARY_ORGANIZATION_ID,
		People.PRIMARY_PHONE_ID,
		People.TIMES_CONTACTED,
		People.LAST_TIME_CONTACTED,
		People.CUSTOM_RINGTONE
	};

	/**
	 * Photo columns for listContactsPage. DATA is read there as a blob, and only its byte length
	 * is put in the reply.
	 */
	public static final String[] photoProjection = {
		Photos.DATA,
		Photos.PERSON_ID,
	};

	/**
	 * Phone columns for listContactsPage. Rows are matched to page positions through PERSON_ID,
	 * and every column is looked up by name with getColumnIndex, so the order in this array does
	 * not affect the output.
	 */
	public static final String[] phoneProjection = {
		Phones.PERSON_ID,
		Phones._ID,
		Phones.TYPE,
		Phones.LABEL, 
		Phones.NUMBER
	};

	/**
	 * Contact method columns for listContactsPage. That method writes TYPE before KIND in its
	 * reply, the reverse of the order listed here.
	 */
	public static final String[] contactMethodProjection = {
		ContactMethods.PERSON_ID,
		ContactMethods._ID,
		ContactMethods.KIND,
		ContactMethods.TYPE,
		ContactMethods.LABEL,
		ContactMethods.AUX_DATA,
		ContactMethods.DATA
	};

	/**
	 * Organization columns for listContactsPage. A row is left out there when both COMPANY and
	 * TITLE are null.
	 */
	public static final String[] organizationProjection = {
		Organizations.PERSON_ID,
		Organizations._ID,
		Organizations.TYPE,
		Organizations.LABEL,
		Organizations.COMPANY,
		Organizations.TITLE
	};

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static ContactsManager instance;

	/**
	 * Returns the shared instance, creating it on the first call; later calls return the same
	 * object.
	 */
	public static ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	/**
	 * Writes one contact in a fixed order that the receiver parses item by item. First come 15
	 * header items; note that primaryEmailId goes before primaryOrganizationId. Then comes the
	 * phone count with four items per phone, the contact method count with six items each, and the
	 * organization count with five items each. The phones, methods and organizations arrays must
	 * hold at least as many elements as their counts. A null res writes nothing.
	 */
	private void appendContactData(final DataHeader contact, ArrayList res) {
		if (res == null) return;

		res.add(ByteUtils.intToBytes(contact.personId));
		res.add(ByteUtils.stringToBytes(contact.name));
		res.add(ByteUtils.stringToBytes(contact.author));
		res.add(ByteUtils.stringToBytes(contact.summary));
		res.add(ByteUtils.stringToBytes(contact.homepage));
		res.add(ByteUtils.stringToBytes(contact.notes));
		res.add(ByteUtils.intToBytes(contact.starred));
		res.add(ByteUtils.intToBytes(contact.ringtoneId));
		res.add(ByteUtils.intToBytes(contact.ringtoneExternal));
		res.add(ByteUtils.intToBytes(contact.primaryPhoneId));
		res.add(ByteUtils.intToBytes(contact.primaryEmailId));
		res.add(ByteUtils.intToBytes(contact.primaryOrganizationId));
		res.add(ByteUtils.intToBytes(contact.timesContacted));
		res.add(ByteUtils.intToBytes(contact.lastTimeContacted));
		res.add(ByteUtils.intToBytes(contact.photoLength));

		// A negative phone count is written as 0 and also stored back into the header's
		// phoneCount. Then no phone entries are read from the array.
		int count = contact.phoneCount;
		if (count < 0) count = contact.phoneCount = 0;
		res.add(ByteUtils.intToBytes(count));

		// Only the first count entries are written. With count 3, the items are id, type, label
		// and number for phones[0], phones[1] and phones[2], which is twelve items after the count
		// item.
		for (int i = 0; i < count; i++) {
			res.add(ByteUtils.intToBytes(contact.phones[i].id));
			res.add(ByteUtils.intToBytes(contact.phones[i].type));
			res.add(ByteUtils.stringToBytes(contact.phones[i].label));
			res.add(ByteUtils.stringToBytes(contact.phones[i].number));
		}

		count = contact.methodCount;
		if (count < 0) count = contact.methodCount = 0;
		res.add(ByteUtils.intToBytes(count));

		for (int i = 0; i < count; i++) {
			res.add(ByteUtils.intToBytes(contact.methods[i].id));
			res.add(ByteUtils.intToBytes(contact.methods[i].kind));
			res.add(ByteUtils.intToBytes(contact.methods[i].type));
			res.add(ByteUtils.stringToBytes(contact.methods[i].label));
			res.add(ByteUtils.stringToBytes(contact.methods[i].auxData));
			res.add(ByteUtils.stringToBytes(contact.methods[i].data));
		}

		count = contact.organizationCount;
		if (count < 0) contact.methodCount = 0;
		res.add(ByteUtils.intToBytes(count));

		// Each organization adds five items. With a count of 2, ten items follow the count item.
		for (int i = 0; i < count; i++) {
			res.add(ByteUtils.intToBytes(contact.organizations[i].id));
			res.add(ByteUtils.intToBytes(contact.organizations[i].type));
			res.add(ByteUtils.stringToBytes(contact.organizations[i].label));
			res.add(ByteUtils.stringToBytes(contact.organizations[i].company));
			res.add(ByteUtils.stringToBytes(contact.organizations[i].title));
		}
	}

	/**
	 * Lists the groups one person belongs to. The items are person id, membership count, then one
	 * group id per membership row. A person with no membership rows gets just the person id and 0.
	 */
	public void getPersonGroups(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		// At least one parameter is required. A person id of 0 or less is rejected before any
		// query runs.
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		if (personId <= 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// The selection is built by concatenating the integer id, so only membership rows whose
		// person column equals it come back.
		Cursor cursor =  context.getContentResolver().query(GroupMembership.CONTENT_URI,
				null,
				"person=" + personId, 
				null, null);

		boolean next = cursor.moveToFirst();
		if (next) {
			// The count item is the cursor size. It matches the number of group ids the loop
			// writes, because every row adds exactly one.
			int count = cursor.getCount();
			res.add(ByteUtils.intToBytes(personId));
			res.add(ByteUtils.intToBytes(count));

			while (next) {
				int groupId = cursor.getInt(cursor.getColumnIndex(GroupMembership.GROUP_ID));
				res.add(ByteUtils.intToBytes(groupId));
				next = cursor.moveToNext();
			}
		} else {
			res.add(ByteUtils.intToBytes(personId));
			res.add(ByteUtils.intToBytes(0));
		}
		cursor.close();

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);

	}

	/**
	 * Returns one group and its members. The items are group id, name, notes, system id, two empty
	 * items, member count, then one person id per membership row.
	 */
	public void getGroupDetails(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// Unlike getPersonGroups, the id is not range-checked here. An id that matches no group
		// row gives NOT_FOUND.
		int groupId = request.readInt();

		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
				null,
				"_id=" + groupId, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.NOT_FOUND);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (next) {

			res.add(ByteUtils.intToBytes(groupId));
			res.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(Groups.NAME))));
			res.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(Groups.NOTES))));
			res.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(Groups.SYSTEM_ID))));
			// The two empty items fill fixed positions, so the member count lands at item index 6
			// of the reply.
			res.add(ByteUtils.EMPTY_BYTES); // extra01
			res.add(ByteUtils.EMPTY_BYTES); // extra02

			// Members come from a second query keyed by group_id. If it returns null, the tag is
			// FAILURE and no items are set.
			Cursor members = context.getContentResolver().query(GroupMembership.CONTENT_URI,
					null,
					"group_id=" + groupId, 
					null, null);

			if (members != null) {
				int count = members.getCount();
				// A negative cursor count is written as 0.
				if (count < 0) count = 0;

				res.add(ByteUtils.intToBytes(count));

				next = members.moveToFirst();

				while (next) {
					int personId = members.getInt(members.getColumnIndex(GroupMembership.PERSON_ID));
					res.add(ByteUtils.intToBytes(personId));
					next = members.moveToNext();
				}

				members.close();
				members = null;

				cursor.close();
				cursor = null;

				request.setItems(res);
				request.setTag(ResultCode.SUCCESS);

			} else {
				request.setTag(ResultCode.FAILURE);
			}

		} else {
			request.setTag(ResultCode.NOT_FOUND);
			cursor.close();
		}
	}


	/**
	 * Lists groups and their memberships in one reply. It holds a leading 0 item and the group
	 * count, then four items per group: id, name, notes and system id. After those come the
	 * membership count and index/person-id pairs, where index is the group's position in the list
	 * just written.
	 */
	public void getAllGroups(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
				null, 
				null,
				null, "_id");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		// count is the raw row count. It sizes groupIds and is later replaced in the reply by
		// actualGroupCount, once skipped rows are known.
		int count = cursor.getCount();

		// The first item is a constant 0 placed ahead of the group count, which sits at index 1 so
		// it can be overwritten later.
		res.add(ByteUtils.intToBytes(0));

		res.add(ByteUtils.intToBytes(count)); // group count, fixed later

		int actualGroupCount = 0;

		// groupIds holds the ids of emitted groups in the order they were written. Slots past
		// actualGroupCount stay 0.
		int[] groupIds = new int[count];

		for (int i = 0; i < groupIds.length; i++) {
			groupIds[i] = 0;
		}

		// The loop runs count times but acts only while the cursor still has a row, so it writes
		// nothing more if the cursor ends early.
		for (int idx = 0; idx < count; idx++) {
			if (next) {
				int groupId = cursor.getInt(cursor.getColumnIndex(Groups._ID));
				String name = cursor.getString(cursor.getColumnIndex(Groups.NAME));
				// Notes and system id are read as blobs and copied into the reply as they are. A
				// null value becomes an empty item.
				byte[] notes = cursor.getBlob(cursor.getColumnIndex(Groups.NOTES));
				byte[] systemId = cursor.getBlob(cursor.getColumnIndex(Groups.SYSTEM_ID));

				// The group named "Starred in Android" is left out of the reply and out of
				// groupIds. That means its membership rows find no index below.
				if (name != null && name.equals("Starred in Android")) {
					next = cursor.moveToNext();
					continue;
				}

				if (notes == null) notes = ByteUtils.EMPTY_BYTES;
				if (systemId == null) systemId = ByteUtils.EMPTY_BYTES;

				groupIds[actualGroupCount] = groupId;
				actualGroupCount++;

				res.add(ByteUtils.intToBytes(groupId));
				res.add(ByteUtils.stringToBytes(name));
				res.add(notes);
				res.add(systemId);

				next = cursor.moveToNext();
			}
		}

		cursor.close();
		cursor = null;

		// we fix the group count
		res.set(1, ByteUtils.intToBytes(actualGroupCount));

		// !!! append group member count later
		int groupMemberCountIndex = res.size();
		// This is a placeholder for the membership count. Its slot is saved in
		// groupMemberCountIndex and overwritten after the membership loop.
		res.add(ByteUtils.intToBytes(0));

		int actualGroupMemberCount = 0;

		// Memberships are sorted by GROUP_ID, and each row is matched to an emitted group by a
		// linear search over groupIds.
		cursor = context.getContentResolver().query(GroupMembership.CONTENT_URI,
				new String[] {
					GroupMembership.PERSON_ID,
					GroupMembership.GROUP_ID,
				},
				null, 
				null, GroupMembership.GROUP_ID);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		count = cursor.getCount();

		while (next) {

			int groupId = cursor.getInt(cursor.getColumnIndex(GroupMembership.GROUP_ID));
			int index = -1;

			// The position found is the group's index in the emitted list. For example, groupIds
			// {4, 7} maps a membership of group 7 to index 1.
			for (int i = 0; i < groupIds.length; i++) {
				if (groupId == groupIds[i]) {
					index = i;
					break;
				}
			}

			// Rows whose group id is not found in groupIds add nothing and are not counted in
			// actualGroupMemberCount.
			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			int memberId = cursor.getInt(cursor.getColumnIndex(GroupMembership.PERSON_ID));

			actualGroupMemberCount++;

			res.add(ByteUtils.intToBytes(index));
			res.add(ByteUtils.intToBytes(memberId));

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// populate group member count
		res.set(groupMemberCountIndex, ByteUtils.intToBytes(actualGroupMemberCount));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Inserts one group from two string parameters, name and notes. It replies with the new group
	 * id, taken from the last path segment of the URI that insert returns.
	 */
	public void createGroup(final Context context, final ApiRequest request) {

		ArrayList res = new ArrayList();
		String name, notes;

		if (request.getCount() < 2) {
			request.setItems(null);
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		name = request.readString();
		notes = request.readString();

		ContentValues values = new ContentValues();

		// A null or empty name or notes is left out of the insert rather than stored as an empty
		// string.
		if (!ByteUtils.isNullOrEmpty(name)) {
			values.put(Groups.NAME, name);
		}

		if (!ByteUtils.isNullOrEmpty(notes)) {
			values.put(Groups.NOTES, notes);
		}

		// SHOULD_SYNC is set to 0 on the new group.
		values.put(Groups.SHOULD_SYNC, 0);

		Uri uri = context.getContentResolver().insert(Groups.CONTENT_URI, values);

		int groupId = 0;
		// A null URI or a last segment that is not a number throws here. The exception is reported
		// as FAILURE with no items.
		try {
			groupId = Integer.valueOf(uri.getLastPathSegment());
		} catch (Exception ex) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		res.add(ByteUtils.intToBytes(groupId));

		request.setTag(ResultCode.SUCCESS);
		request.setItems(res);
	}

	/**
	 * Deletes a group. Its membership rows are removed first, one at a time by membership _ID, and
	 * then the group row itself is deleted.
	 */
	public void deleteGroup(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int groupId = request.readInt();
		// Ids below 1 are rejected before anything is queried or deleted.
		if (groupId < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		Cursor cursor = context.getContentResolver().query(GroupMembership.CONTENT_URI,
				null, 
				GroupMembership.GROUP_ID + "=" + groupId, null, null);

		boolean next = cursor.moveToFirst();
		while (next) {

			Uri uri;

			// Each membership is deleted through its own row URI, built from the membership _ID
			// and not from the person id.
			int memberId = cursor.getInt(cursor.getColumnIndex(GroupMembership._ID));
			uri = Uri.withAppendedPath(GroupMembership.CONTENT_URI, memberId + "");

			context.getContentResolver().delete(uri, null, null);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		Uri uri = Uri.withAppendedPath(Groups.CONTENT_URI, groupId + "");
		// result is the number of group rows deleted. 0 gives FAILURE, even though any memberships
		// found above are already gone.
		int result = context.getContentResolver().delete(uri, null, null);

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.FAILURE);
		}
	}

	/**
	 * Adds one person to one group. It first checks that both the person row and the group row
	 * exist. An existing membership for the pair counts as SUCCESS without a second insert.
	 */
	public void addPersonToGroup(final Context context, final ApiRequest request) {
		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int groupId = request.readInt();

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");
		Cursor cursor;

		// The person is looked up through its row URI. A cursor with no rows gives
		// INVALID_PARAMETER.
		cursor = context.getContentResolver().query(uri, null, null, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		if (cursor.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		cursor.close();
		cursor = null;

		// The group is then checked by _id in the same way.
		cursor = context.getContentResolver().query(Groups.CONTENT_URI,
				null, 
				"_id=" + groupId, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		if (cursor.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		cursor.close();
		cursor = null;

		// The duplicate check matches both person and group_id. A person can belong to several
		// groups, but this method inserts each pair only when no row for it exists.
		cursor = context.getContentResolver().query(GroupMembership.CONTENT_URI,
				null, 
				"person=" + personId + " and group_id = " + groupId, 
				null, null);

		boolean next = cursor.moveToFirst();

		// we're ok if we can find a match in group membership table
		if (next) {
			cursor.close();
			request.setTag(ResultCode.SUCCESS);
			return;
		}

		cursor.close();
		cursor = null;

		ContentValues values = new ContentValues();
		values.put(GroupMembership.PERSON_ID, personId);
		values.put(GroupMembership.GROUP_ID, groupId);

		// Only a null URI counts as failure. The new membership id is not returned to the caller.
		Uri groupMemberUri = context.getContentResolver().insert(GroupMembership.CONTENT_URI, values);

		if (groupMemberUri == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Removes the membership for one person/group pair after checking that both rows exist. A pair
	 * with no membership row is treated as already removed and reports SUCCESS.
	 */
	public void removePersonFromGroup(final Context context, final ApiRequest request) {
		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int groupId = request.readInt();

		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(People.CONTENT_URI, personId + ""), 
				null, 
				null,
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		if (cursor.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		cursor.close();
		cursor = null;

		cursor = context.getContentResolver().query(Groups.CONTENT_URI,
				null, 
				"_id=" + groupId, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		if (cursor.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		cursor.close();
		cursor = null;

		cursor = context.getContentResolver().query(GroupMembership.CONTENT_URI,
				null, 
				"person=" + personId + " and group_id = " + groupId, 
				null, null);

		// Only the first matching membership row is deleted. The tag follows the delete count:
		// more than 0 is SUCCESS, otherwise FAILURE.
		if (cursor.moveToFirst()) {

			int groupMembershipId = cursor.getInt(cursor.getColumnIndex(GroupMembership._ID));
			cursor.close();
			Uri uri = Uri.withAppendedPath(GroupMembership.CONTENT_URI, groupMembershipId + "");
			int result = context.getContentResolver().delete(uri, null, null);
			
			if (result > 0) {
				request.setTag(ResultCode.SUCCESS);
			} else {
				request.setTag(ResultCode.FAILURE);
			}
		} else {
			cursor.close();
			request.setTag(ResultCode.SUCCESS);
		}

	}

	/**
	 * Marks one person as starred by setting STARRED to 1. A person already at 1 is left alone and
	 * still reports SUCCESS.
	 */
	public void starContact(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");
		Cursor cursor = context.getContentResolver().query(uri, 
				null,
				null,
				null, 
				null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (!next) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// The current value is read first, so an unchanged contact skips both the update and the
		// change notification.
		int starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

		cursor.close();
		cursor = null;

		ContentValues values = new ContentValues();
		values.put(People.STARRED, 1);

		// result starts at 1 so that the skipped-update path reports SUCCESS. Otherwise it holds
		// the updated row count, and any value other than exactly 1 gives FAILURE.
		int result = 1;

		if (starred != 1) {
			result = context.getContentResolver().update(uri, values, null, null);
			context.getContentResolver().notifyChange(uri, null);
		}

		if (result == 1) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.FAILURE);
		}
	}

	/**
	 * Works like starContact but writes STARRED as 0. A stored 0 skips the update, while any other
	 * stored value, such as 2, is overwritten with 0.
	 */
	public void unstarContact(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");

		Cursor cursor = context.getContentResolver().query(uri, 
				null,
				null,
				null, 
				null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (!next) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

		cursor.close();
		cursor = null;

		ContentValues values = new ContentValues();
		values.put(People.STARRED, 0);

		int result = 1;

		if (starred != 0) {
			result = context.getContentResolver().update(uri, values, null, null);
			context.getContentResolver().notifyChange(uri, null);
		}


		if (result == 1) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.FAILURE);
		}

	}

	/**
	 * Replaces a group's name and notes from three parameters: id, name and notes. An empty or
	 * null string clears the column to null rather than leaving it unchanged.
	 */
	public void updateGroup(final Context context, final ApiRequest request) {
		if (request.getCount() < 3) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// Any exception while reading the parameters or updating the row is reported as FAILURE.
		try {
			int groupId = request.readInt();
			String name = request.readString();
			String notes = request.readString();

			ContentValues values = new ContentValues();

			Uri uri = Uri.withAppendedPath(Groups.CONTENT_URI, groupId + "");

			if (!ByteUtils.isNullOrEmpty(name)) {
				values.put(Groups.NAME, name);
			} else {
				values.putNull(Groups.NAME);
			}

			if (!ByteUtils.isNullOrEmpty(notes)) {
				values.put(Groups.NOTES, notes);
			} else {
				values.putNull(Groups.NOTES);
			}

			// The update targets the group's row URI, so 0 changed rows means the id matched no
			// group, which gives FAILURE.
			int result = context.getContentResolver().update(uri, values, null, null);

			if (result > 0) {
				request.setTag(ResultCode.SUCCESS);
			} else {
				request.setTag(ResultCode.FAILURE);
			}

		} catch (Exception ex) {
			request.setTag(ResultCode.FAILURE);
			return;
		}
	}

	/**
	 * Replies with two items: the ringtone's media id and an external flag. A contact with no row,
	 * no ringtone or a ringtone value that is not a content URI gets 0 and 0 with SUCCESS.
	 */
	public void getContactRingtone(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");
		ArrayList res = new ArrayList();

		Cursor cursor = context.getContentResolver().query(uri,
				null, 
				null,
				null, null
		);

		String ringtoneUrl = null;

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		if (cursor.moveToFirst()) { 
			ringtoneUrl = cursor.getString(cursor.getColumnIndex(People.CUSTOM_RINGTONE));
		} 

		cursor.close();
		cursor = null;

		// Only stored values that start with content: are resolved. Any other string falls through
		// to the 0/0 reply.
		if (ringtoneUrl != null && ringtoneUrl.startsWith("content:")) {

			// The stored ringtone is a content URI. The resolver must find its media row; the URI
			// itself supplies the returned id and the external flag.
			Uri ringtoneUri = Uri.parse(ringtoneUrl);

			String ringtonePath = null;

			Cursor urlCursor = context.getContentResolver().query(
					ringtoneUri,
					null, 
					null,
					null, null
			);

			if (urlCursor == null) {
				request.setTag(ResultCode.FAILURE);
				return;
			}

			if (urlCursor.moveToFirst()) {
				// The media row must have a DATA path. A row without one, or no row at all, gives
				// NOT_FOUND with an empty item list.
				ringtonePath = urlCursor.getString(urlCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			}

			urlCursor.close();
			urlCursor = null;

			if (null == ringtonePath) {
				request.setTag(ResultCode.NOT_FOUND);
				request.setItems(res);
			} else {

				int external = 0;

				// For example, a ringtone URI whose path contains /external/ and ends in 42 gives
				// the items 42 and 1.
				int ringtoneId = Integer.parseInt(ringtoneUri.getLastPathSegment());

				// external is 1 when the ringtone URI contains "/external/", and 0 otherwise.
				if (ringtoneUrl.contains("/external/")) {
					external = 1;
				}

				res.add(ByteUtils.intToBytes(ringtoneId));
				res.add(ByteUtils.intToBytes(external));

				request.setTag(ResultCode.SUCCESS);
				request.setItems(res);
			}

		} else {
			res.add(ByteUtils.intToBytes(0));
			res.add(ByteUtils.intToBytes(0));
			request.setTag(ResultCode.SUCCESS);
			request.setItems(res);
		}
	}

	/**
	 * Stores a custom ringtone as a media URI built from an id and a flag. External greater than 0
	 * selects the external audio media table, and any other value the internal one. For example,
	 * id 42 with external 1 stores the external audio URI with 42 appended.
	 */
	public void setContactRingtone(final Context context, final ApiRequest request) {
		if (request.getCount() < 3) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int ringtoneId = request.readInt();
		int external = request.readInt();

		Uri ringtoneUri;

		if (external > 0) {
			ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId + "");
		} else {
			ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtoneId + "");
		}

		Uri personUri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");

		ContentValues values = new ContentValues();
		values.put(People.CUSTOM_RINGTONE, ringtoneUri.toString());

		int result = context.getContentResolver().update(personUri, values, null, null);

		// No matching person row gives INVALID_PARAMETER rather than FAILURE.
		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Sets CUSTOM_RINGTONE to null. 0 updated rows, meaning no such person, gives
	 * INVALID_PARAMETER.
	 */
	public void clearContactRingtone(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}
		
		int personId = request.readInt();
		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");

		ContentValues values = new ContentValues();
		values.putNull(People.CUSTOM_RINGTONE);
		int result = context.getContentResolver().update(uri, values, null, null);
		
		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Lists every group, with no name filter, as the row count followed by id, name and notes for
	 * each group. Name and notes are raw blobs, and null becomes an empty item.
	 */
	public void listGroupNames(final Context context, final ApiRequest request) {
		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI,
				null,
				null, 
				null, "_id");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		ArrayList res = new ArrayList();
		int count = cursor.getCount();
		boolean next = cursor.moveToFirst();

		res.add(ByteUtils.intToBytes(count));

		// The loop stops after count rows or at the end of the cursor, whichever comes first.
		for (int idx = 0; idx < count && next; idx++, next = cursor.moveToNext()) {
			int groupId = cursor.getInt(cursor.getColumnIndex(Groups._ID));

			res.add(ByteUtils.intToBytes(groupId));

			byte[] name = cursor.getBlob(cursor.getColumnIndex(Groups.NAME));
			if (name == null) name = ByteUtils.EMPTY_BYTES;
			res.add(name);

			byte[] notes = cursor.getBlob(cursor.getColumnIndex(Groups.NOTES));
			if (notes == null) notes = ByteUtils.EMPTY_BYTES;
			res.add(notes);
		}

		cursor.close();
		cursor = null;

		request.setItems(res);
		return;
	}

	/**
	 * Creates groups from count name/notes pairs. It replies with the number of groups attempted,
	 * then each new id. An insert whose URI yields no numeric id adds 0 to the reply.
	 */
	public void createGroups(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int count = request.readInt();
		ArrayList res = new ArrayList();

		int actualCount = 0;
		ContentValues values = new ContentValues();

		// This placeholder is replaced after the loop by actualCount. That equals count when count
		// is not negative, and 0 when it is.
		res.add(ByteUtils.intToBytes(0)); // to be fixed later

		for (int i = 0; i < count; i++) {

			String name, notes;

			name = request.readString();
			notes = request.readString();

			if (!ByteUtils.isNullOrEmpty(name)) {
				values.put(Groups.NAME, name);
			}

			if (!ByteUtils.isNullOrEmpty(notes)) {
				values.put(Groups.NOTES, notes);
			}

			values.put(Groups.SHOULD_SYNC, 0);

			Uri uri = context.getContentResolver().insert(Groups.CONTENT_URI, values);

			int groupId = 0;
			try {
				groupId = Integer.parseInt(uri.getLastPathSegment());
			} catch (Exception ex) {
			}

			res.add(ByteUtils.intToBytes(groupId));
			actualCount++;
			// values is reused on every pass, so it is cleared after each insert. Otherwise one
			// group's name or notes would carry into the next insert when the next pair leaves
			// them empty.
			values.clear();
		}

		res.set(0, ByteUtils.intToBytes(actualCount));

		request.setItems(res);
	}

	/**
	 * Inserts memberships from a nested list: a group count, then for each group its id, a member
	 * count and that many person ids. Each pair is inserted as given, and the reply is SUCCESS
	 * once both loops finish.
	 */
	public void addGroupMembers(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int groupCount = request.readInt();

		ContentValues values = new ContentValues();

		for (int i = 0; i < groupCount; i++) {

			int groupId = request.readInt();
			int memberCount = request.readInt();

			// For the input 2, 5, 2, 11, 12, 9, 1, 13, this inserts the memberships (5, 11), (5,
			// 12) and (9, 13).
			for (int j = 0; j < memberCount; j++) {

				int personId = request.readInt();

				values.put(GroupMembership.GROUP_ID, groupId);
				values.put(GroupMembership.PERSON_ID, personId);

				context.getContentResolver().insert(GroupMembership.CONTENT_URI, values);
				values.clear();
			}
		}

		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Applies count batch operations one after another. The first exception stops the run with
	 * FAILURE, and operations already applied stay in place.
	 */
	public void runBatchOperations(final Context context, final ApiRequest request) {

		// An empty request is FAILURE here, where most handlers use INVALID_PARAMETER.
		if (request.getCount() < 1) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		int count = request.readInt();

		for (int i = 0; i < count; i++) {
			try {
				applyBatchOperation(context, request);
			} catch (Exception ex) {
				request.setTag(ResultCode.FAILURE);
				return;
			}
		}

		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Reads one operation's code and target id, then that section's fields, and applies the change
	 * directly through the resolver. It sets no tag; runBatchOperations does that.
	 */
	public void applyBatchOperation(final Context context, final ApiRequest request) {

		int code = request.readInt();
		int id = request.readInt();

		// The code packs two values: action = code % 4 and section = code / 4. For example, code 9
		// gives section 2 (phone) and action 1 (insert), and code 3 gives section 0 and action 3,
		// which deletes every contact. Action 0 changes nothing, and neither does any section
		// above 4. Both read only code and id, except that action 0 in sections 2 to 4 also
		// reads entryId.
		int action = code % 4;
		int section = code / 4;

		// In section 0, id names a person row. Only update uses it; insert creates a new person,
		// and delete removes every people row.
		if (section == 0) {
			// contact operations
			if (action == 3) {
				// delete all contacts
				context.getContentResolver().delete(People.CONTENT_URI, null, null);
			} else if (action == 1) {
				// insert

				String name = request.readString();
				String notes = request.readString();
				int starred = request.readInt();
				// ringtoneId and external follow the same rule as in setContactRingtone, except
				// that a ringtoneId of 0 or less means no ringtone.
				int ringtoneId = request.readInt();
				int external = request.readInt();

				Uri ringtoneUri = null;
				if (ringtoneId > 0) {
					if (external > 0) {
						ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId + "");
					} else {
						ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtoneId + "");
					}
				}

				ContentValues values = new ContentValues();
				// On insert, a null name or notes is left out. Unlike the single-contact handlers,
				// an empty string is still stored.
				if (name != null) values.put(People.NAME, name);
				if (notes != null) values.put(People.NOTES, notes);
				values.put(People.STARRED, starred);

				if (ringtoneUri != null) {
					values.put(People.CUSTOM_RINGTONE, ringtoneUri.toString());
				}

				context.getContentResolver().insert(People.CONTENT_URI, values);

			} else if (action == 2) {
				// update

				String name = request.readString();
				String notes = request.readString();
				int starred = request.readInt();
				int ringtoneId = request.readInt();
				int external = request.readInt();

				Uri ringtoneUri = null;
				if (ringtoneId > 0) {
					if (external > 0) {
						ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId + "");
					} else {
						ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtoneId + "");
					}
				}

				ContentValues values = new ContentValues();
				// Update writes every column, so a null name, null notes or no ringtone clears the
				// stored value.
				if (name != null) {
					values.put(People.NAME, name);
				} else {
					values.putNull(People.NAME);
				}

				if (notes != null) {
					values.put(People.NOTES, notes);
				} else {
					values.putNull(People.NOTES);
				}

				values.put(People.STARRED, starred);

				if (ringtoneUri != null) {
					values.put(People.CUSTOM_RINGTONE, ringtoneUri.toString());
				} else {
					values.putNull(People.CUSTOM_RINGTONE);
				}

				Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");
				context.getContentResolver().update(uri, values, null, null);
			}

		} else if (section == 1) {
			// photo operations
			if (action == 3) {

				// delete photo
				context.getContentResolver().delete(Photos.CONTENT_URI, "person = " + id, null);
			} else if (action == 1 || action == 2) {
				// insert / update
				byte[] data = request.readBytes();
				// Insert and update are the same call: setPhotoData on the person row with the
				// bytes read from the request.
				Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");
				People.setPhotoData(context.getContentResolver(), uri, data);
			}

		} else if (section == 2) {
			// phone operations

			int entryId = request.readInt();

			// For phones, id is the owning person and entryId is the phone row. Delete and update
			// use entryId, insert uses id, and entryId is read but not used on insert.
			if (action == 3) {

				// delete phone
				Uri uri = Uri.withAppendedPath(Phones.CONTENT_URI, entryId + "");
				context.getContentResolver().delete(uri, null, null);

			} else if (action == 1) {

				// insert
				int type = request.readInt();
				String label = request.readString();
				String number = request.readString();

				ContentValues values = new ContentValues();

				values.put(Phones.PERSON_ID, id);
				values.put(Phones.TYPE, type);

				if (!ByteUtils.isNullOrEmpty(label)) {
					values.put(Phones.LABEL, label);
				}

				if (!ByteUtils.isNullOrEmpty(number)) {
					values.put(Phones.NUMBER, number);
				}

				context.getContentResolver().insert(Phones.CONTENT_URI, values);

			} else if (action == 2) {
				// update

				int type = request.readInt();
				String label = request.readString();
				String number = request.readString();

				ContentValues values = new ContentValues();

				// Update leaves PERSON_ID unchanged and writes null for an empty label or number.
				values.put(Phones.TYPE, type);

				if (!ByteUtils.isNullOrEmpty(label)) {
					values.put(Phones.LABEL, label);
				} else {
					values.putNull(Phones.LABEL);
				}

				if (!ByteUtils.isNullOrEmpty(number)) {
					values.put(Phones.NUMBER, number);
				} else {
					values.putNull(Phones.NUMBER);
				}

				Uri uri = Uri.withAppendedPath(Phones.CONTENT_URI, entryId + "");
				context.getContentResolver().update(uri, values, null, null);
			}

		} else if (section == 3) {
			// contact method operations

			int entryId = request.readInt();

			// Contact methods use the same id/entryId split as phones.
			if (action == 3) {
				// delete contact method

				Uri uri = Uri.withAppendedPath(ContactMethods.CONTENT_URI, entryId + "");
				context.getContentResolver().delete(uri, null, null);

			} else if (action == 1) {

				// insert

				int kind = request.readInt();
				int type = request.readInt();
				String label = request.readString();
				String auxData = request.readString();
				String data = request.readString();

				ContentValues values = new ContentValues();

				values.put(ContactMethods.PERSON_ID, id);
				values.put(ContactMethods.KIND, kind);
				values.put(ContactMethods.TYPE, type);

				// A label is kept only for TYPE_CUSTOM and aux data only for KIND_IM. Other values
				// read from the request are dropped from the insert.
				if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(ContactMethods.LABEL, label);
				}

				if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
					values.put(ContactMethods.AUX_DATA, auxData);
				}

				if (!ByteUtils.isNullOrEmpty(data)) {
					values.put(ContactMethods.DATA, data);
				}

				context.getContentResolver().insert(ContactMethods.CONTENT_URI, values);

			} else if (action == 2) {

				// update

				int kind = request.readInt();
				int type = request.readInt();
				String label = request.readString();
				String auxData = request.readString();
				String data = request.readString();

				ContentValues values = new ContentValues();

				values.put(ContactMethods.KIND, kind);
				values.put(ContactMethods.TYPE, type);

				// On update, the same conditions decide between storing the value and clearing the
				// column to null.
				if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(ContactMethods.LABEL, label);
				} else {
					values.putNull(ContactMethods.LABEL);
				}

				if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
					values.put(ContactMethods.AUX_DATA, auxData);
				} else {
					values.putNull(ContactMethods.AUX_DATA);
				}

				if (!ByteUtils.isNullOrEmpty(data)) {
					values.put(ContactMethods.DATA, data);
				} else {
					values.putNull(ContactMethods.DATA);
				}

				Uri uri = Uri.withAppendedPath(ContactMethods.CONTENT_URI, entryId + "");
				context.getContentResolver().update(uri, values, null, null);
			}

		} else if (section == 4) {
			// organization operations

			int entryId = request.readInt();

			// Organizations use the same id/entryId split, and a label is stored only for
			// TYPE_CUSTOM.
			if (action == 3) {
				// delete organization

				Uri uri = Uri.withAppendedPath(Organizations.CONTENT_URI, entryId + "");
				context.getContentResolver().delete(uri, null, null);

			} else if (action == 1) {
				// insert

				int type = request.readInt();
				String label = request.readString(); // only meaningful for type = 0
				String company = request.readString();
				String title = request.readString();

				ContentValues values = new ContentValues();

				values.put(Organizations.PERSON_ID, id);
				values.put(Organizations.TYPE, type);

				if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(Organizations.LABEL, label);
				}

				if (!ByteUtils.isNullOrEmpty(company)) {
					values.put(Organizations.COMPANY, company);
				}

				if (!ByteUtils.isNullOrEmpty(title)) {
					values.put(Organizations.TITLE, title);
				}

				context.getContentResolver().insert(Organizations.CONTENT_URI, values);

			} else if (action == 2) {
				// update

				int type = request.readInt();
				String label = request.readString(); // only meaningful for type = 0
				String company = request.readString();
				String title = request.readString();

				ContentValues values = new ContentValues();

				values.put(Organizations.TYPE, type);

				if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(Organizations.LABEL, label);
				} else {
					values.putNull(Organizations.LABEL);
				}

				if (!ByteUtils.isNullOrEmpty(company)) {
					values.put(Organizations.COMPANY, company);
				} else {
					values.putNull(Organizations.COMPANY);
				}

				if (!ByteUtils.isNullOrEmpty(title)) {
					values.put(Organizations.TITLE, title);
				} else {
					values.putNull(Organizations.TITLE);
				}

				Uri uri = Uri.withAppendedPath(Organizations.CONTENT_URI, entryId + "");
				context.getContentResolver().update(uri, values, null, null);
			}
		}
	}


	/**
	 * Creates one person with phones, contact methods and organizations from a flat parameter
	 * list. The new person is added to the My Contacts group, and the reply is its id.
	 */
	public void addContact(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		// Nine items is the minimum: name, three skipped items, notes, starred and the three child
		// counts.
		if (request.getCount() < 9) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		String name = request.readString();
		// skip three fields
		request.skip();
		request.skip();
		request.skip();

		String notes = request.readString();
		int starred = request.readInt();

		ContentValues values = new ContentValues();

		if (!ByteUtils.isNullOrEmpty(name)) {
			values.put(People.NAME, name);
		} 

		if (!ByteUtils.isNullOrEmpty(notes)) {
			values.put(People.NOTES, notes);
		}

		// STARRED is written as 1 only when the value is positive; otherwise the column is left
		// out of the insert.
		if (starred > 0) {
			values.put(People.STARRED, 1);
		}


		Uri uri = context.getContentResolver().insert(People.CONTENT_URI, values);
		// One ContentValues instance is reused for every insert in this method, so it is cleared
		// here and after each child insert.
		values.clear();

		int personId = 0;

		// A null URI or a non-numeric id ends the call with FAILURE, before the child counts are
		// read.
		try {
			personId = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception ex) {
			request.setTag(ResultCode.FAILURE);
			return;
		}
		// An exception from adding the person to My Contacts is only printed; the contact's
		// children are still inserted and its id returned.
		try {
			People.addToMyContactsGroup(context.getContentResolver(), personId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The three counts come after the person fields and before any child entry. All phones
		// follow, then all methods, then all organizations.
		int phoneCount = request.readInt();
		int methodCount = request.readInt();
		int orgCount = request.readInt();

		// Phones and contact methods are inserted into sub-directories of the new person's URI, so
		// no PERSON_ID is put for them. Organizations go to the top-level table with PERSON_ID
		// set.
		Uri phoneUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);

		for (int i = 0; i < phoneCount; i++) {
			int type = request.readInt();
			String label = request.readString();
			String number = request.readString();

			// An entry with an empty number is still read in full before it is skipped, so the
			// entries after it are read from the right positions.
			if (ByteUtils.isNullOrEmpty(number)) continue;

			values.put(Contacts.Phones.TYPE, type);

			if (type == Phones.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
				values.put(Contacts.Phones.LABEL, label);
			}

			values.put(Contacts.Phones.NUMBER, number);
			context.getContentResolver().insert(phoneUri, values);
			values.clear();
		}

		Uri methodUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);

		for (int i = 0; i < methodCount; i++) {
			int kind = request.readInt();
			int type = request.readInt();
			String label = request.readString();
			String auxData = request.readString();
			String data = request.readString();

			// A contact method without data is skipped after all five of its fields have been
			// read.
			if (ByteUtils.isNullOrEmpty(data)) continue;

			values.put(Contacts.ContactMethods.KIND, kind);
			values.put(Contacts.ContactMethods.TYPE, type);

			if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
				values.put(Contacts.ContactMethods.LABEL, label);
			}

			if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
				values.put(Contacts.ContactMethods.AUX_DATA, auxData);
			}

			values.put(Contacts.ContactMethods.DATA, data);
			context.getContentResolver().insert(methodUri, values);
			values.clear();
		}

		// Organizations are inserted even with an empty company and title, unlike phones and
		// methods, which need a number or data.
		for (int i = 0; i < orgCount; i++) {
			int type = request.readInt();
			String label = request.readString(); // only meaningful for type = 0
			String company = request.readString();
			String title = request.readString();

			values.put(Contacts.Organizations.PERSON_ID, personId);
			values.put(Contacts.Organizations.TYPE, type);

			if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
				values.put(Contacts.Organizations.LABEL, label);
			}

			if (!ByteUtils.isNullOrEmpty(company)) {
				values.put(Contacts.Organizations.COMPANY, company);
			}

			if (!ByteUtils.isNullOrEmpty(title)) {
				values.put(Contacts.Organizations.TITLE, title);
			}

			context.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, values);
			values.clear();
		}

		// One notification is sent for the new person's URI after all child rows, with
		// syncToNetwork false.
		context.getContentResolver().notifyChange(uri, null, false);

		res.add(ByteUtils.intToBytes(personId));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Sets a person's notes. An id of 0 or less, or empty notes, gives INVALID_PARAMETER, so this
	 * method cannot clear notes.
	 */
	public void updateContactNotes(final Context context, final ApiRequest request) {
		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		String notes = request.readString();

		if (id <= 0 || ByteUtils.isNullOrEmpty(notes)) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");

		ContentValues values = new ContentValues();
		values.put(People.NOTES, notes);

		// 0 updated rows means no such person, which gives NOT_FOUND.
		int result = context.getContentResolver().update(uri, values, null, null);
		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.NOT_FOUND);
		}
	}

	/**
	 * Creates count contacts. Each one is laid out as in addContact: name, three skipped items,
	 * notes, starred, three child counts, then the children. The reply is count followed by each
	 * new person id, with 0 where the person insert failed.
	 */
	public void addContactsBatch(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int count = request.readInt();
		// A negative count is rejected. A count of 0 replies with just the count item.
		if (count < 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(count));

		ContentValues values = new ContentValues();

		int personId = 0;

		for (int i = 0; i < count; i++) {

			String name = request.readString();
			// skip three fields
			request.skip();
			request.skip();
			request.skip();

			String notes = request.readString();
			int starred = request.readInt();

			values.clear();

			if (!ByteUtils.isNullOrEmpty(name)) {
				values.put(People.NAME, name);
			} 

			if (!ByteUtils.isNullOrEmpty(notes)) {
				values.put(People.NOTES, notes);
			}

			// STARRED is written in both branches, as 0 or 1, while addContact leaves it out when
			// the value is not positive.
			if (starred > 0) {
				values.put(People.STARRED, 1);
			} else {
				values.put(People.STARRED, 0);
			}

			Uri uri = context.getContentResolver().insert(People.CONTENT_URI, values);
			// personId is reset on each pass so that a failed insert reports 0 rather than the
			// previous contact's id.
			personId = 0;

			try {
				personId = Integer.parseInt(uri.getLastPathSegment());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			res.add(ByteUtils.intToBytes(personId));

			values.clear();

			// Errors from adding to My Contacts are printed and do not stop the batch.
			try {
				People.addToMyContactsGroup(context.getContentResolver(), personId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Uri phoneUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);

			int phoneCount = request.readInt();
			int methodCount = request.readInt();
			int orgCount = request.readInt();

			for (int j = 0; j < phoneCount; j++) {
				int type = request.readInt();
				String label = request.readString();
				String number = request.readString();

				// When the person insert failed (personId 0), child entries are still read, to
				// keep the stream in step, but none is inserted.
				if (ByteUtils.isNullOrEmpty(number) || personId <= 0) continue;

				values.put(Contacts.Phones.TYPE, type);

				if (type == Phones.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(Contacts.Phones.LABEL, label);
				}

				values.put(Contacts.Phones.NUMBER, number);
				context.getContentResolver().insert(phoneUri, values);
				values.clear();
			}

			Uri methodUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);

			for (int j = 0; j < methodCount; j++) {
				int kind = request.readInt();
				int type = request.readInt();
				String label = request.readString();
				String auxData = request.readString();
				String data = request.readString();

				if (ByteUtils.isNullOrEmpty(data) || personId <= 0) continue;

				values.put(Contacts.ContactMethods.KIND, kind);
				values.put(Contacts.ContactMethods.TYPE, type);

				if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(Contacts.ContactMethods.LABEL, label);
				}

				if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
					values.put(Contacts.ContactMethods.AUX_DATA, auxData);
				}

				values.put(Contacts.ContactMethods.DATA, data);
				context.getContentResolver().insert(methodUri, values);
				values.clear();
			}

			for (int j = 0; j < orgCount; j++) {

				int type = request.readInt();
				String label = request.readString(); // only meaningful for type = 0
				String company = request.readString();
				String title = request.readString();

				// Organizations are skipped only for a failed person. An empty company and title
				// are still inserted.
				if (personId <= 0) continue;

				values.put(Contacts.Organizations.PERSON_ID, personId);
				values.put(Contacts.Organizations.TYPE, type);

				if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
					values.put(Contacts.Organizations.LABEL, label);
				}

				if (!ByteUtils.isNullOrEmpty(company)) {
					values.put(Contacts.Organizations.COMPANY, company);
				}

				if (!ByteUtils.isNullOrEmpty(title)) {
					values.put(Contacts.Organizations.TITLE, title);
				}

				context.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, values);
				values.clear();
			}
		}

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Creates a person directly in the My Contacts group through createPersonInMyContactsGroup and
	 * replies with its id. No child entries are read.
	 */
	public void createContactInMyGroup(final Context context, final ApiRequest request) {
		// Six items are required: name, three skipped items, notes and starred.
		if (request.getCount() < 6) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		String name = request.readString();
		// skip three fields
		request.skip();
		request.skip();
		request.skip();

		String notes = request.readString();
		int starred = request.readInt();

		ContentValues values = new ContentValues();

		if (!ByteUtils.isNullOrEmpty(name)) {
			values.put(People.NAME, name);
		} 

		if (!ByteUtils.isNullOrEmpty(notes)) {
			values.put(People.NOTES, notes);
		}

		// starred is folded to 1 when positive and to 0 otherwise, so the column is written in
		// every case.
		values.put(People.STARRED, starred > 0 ? 1 : 0);

		Uri uri = People.createPersonInMyContactsGroup(context.getContentResolver(), values);
		int personId = 0;
		try {
			personId = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception ex) {
		}

		// A null URI or an id that cannot be parsed leaves personId at 0, which is reported as
		// INVALID_PARAMETER.
		if (personId <= 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(personId));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Inserts one phone row from four parameters (person id, type, label, number) and replies with
	 * the new phone id.
	 */
	public void addPhone(final Context context, final ApiRequest request) {
		if (request.getCount() < 4) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int type = request.readInt();
		String label = request.readString();
		String number = request.readString();

		ContentValues values = new ContentValues();

		// PERSON_ID is set explicitly because the insert goes to the top-level Phones table, not a
		// person's sub-directory.
		values.put(Contacts.Phones.PERSON_ID, personId);
		values.put(Contacts.Phones.TYPE, type);

		// A label is stored only for type 0; an empty number is left out of the insert.
		if (type == Phones.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.Phones.LABEL, label);
		}

		if (!ByteUtils.isNullOrEmpty(number)) {
			values.put(Contacts.Phones.NUMBER, number);
		}

		Uri phoneUri = context.getContentResolver().insert(Contacts.Phones.CONTENT_URI, values);
		// A null URI from the insert gives INVALID_PARAMETER with no items.
		if (phoneUri == null) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int phoneId = Integer.parseInt(phoneUri.getLastPathSegment());
		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(phoneId));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Inserts one contact method from six parameters: person id, kind, type, label, aux data and
	 * data. The label is kept only for TYPE_CUSTOM and aux data only for KIND_IM. The reply is the
	 * new row's id.
	 */
	public void addContactMethod(final Context context, final ApiRequest request) {

		if (request.getCount() < 6) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int kind = request.readInt();
		int type = request.readInt();
		String label = request.readString();
		String auxData = request.readString();
		String data = request.readString();

		ContentValues values = new ContentValues();

		values.put(Contacts.ContactMethods.PERSON_ID, personId);

		values.put(Contacts.ContactMethods.KIND, kind);
		values.put(Contacts.ContactMethods.TYPE, type);

		if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.ContactMethods.LABEL, label);
		}

		if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
			values.put(Contacts.ContactMethods.AUX_DATA, auxData);
		}

		if (!ByteUtils.isNullOrEmpty(data)) {
			values.put(Contacts.ContactMethods.DATA, data);
		}

		Uri uri = context.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, values);

		if (uri == null) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int methodId = Integer.parseInt(uri.getLastPathSegment());
		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(methodId));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}


	/**
	 * Inserts one organization from five parameters: person id, type, label, company and title. An
	 * empty company or title is left out rather than stored empty. The reply is the new row's id.
	 */
	public void addOrganization(final Context context, final ApiRequest request) {
		if (request.getCount() < 5) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		int type = request.readInt();
		String label = request.readString(); // only meaningful for type = 0
		String company = request.readString();
		String title = request.readString();

		ContentValues values = new ContentValues();

		values.put(Contacts.Organizations.PERSON_ID, personId);
		values.put(Contacts.Organizations.TYPE, type);

		if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.Organizations.LABEL, label);
		}

		if (!ByteUtils.isNullOrEmpty(company)) {
			values.put(Contacts.Organizations.COMPANY, company);
		}

		if (!ByteUtils.isNullOrEmpty(title)) {
			values.put(Contacts.Organizations.TITLE, title);
		}

		Uri uri = context.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, values);

		if (uri == null) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int organizationId = Integer.parseInt(uri.getLastPathSegment());
		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(organizationId));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Reads one person, with all of its phones, contact methods, organizations and its photo
	 * length, into a DataHeader and writes it out with appendContactData. No person row gives
	 * INVALID_PARAMETER.
	 */
	public void getContact(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		ContentResolver contentResolver = context.getContentResolver();
		int personId = request.readInt();

		DataHeader contact = new DataHeader();
		byte[] photo = null;

		Cursor cursor = contentResolver.query(Uri.withAppendedPath(Contacts.People.CONTENT_URI, personId + ""),
				null, null, null, null);

		// A null cursor is treated the same as an empty one.
		boolean next = cursor != null ? cursor.moveToFirst() : false;

		if (next) {

			// The header fields here hold contact columns. starred is folded to 0 or 1, and
			// ringtoneExternal is 1 for external media.
			contact.personId = personId;

			contact.name = cursor.getString(cursor.getColumnIndex(People.NAME));
			contact.starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

			if (contact.starred > 0) {
				contact.starred = 1;
			} else {
				contact.starred = 0;
			}

			contact.notes = cursor.getString(cursor.getColumnIndex(People.NOTES));

			String ringtoneUrl = cursor.getString(cursor.getColumnIndex(People.CUSTOM_RINGTONE));

			if (ringtoneUrl == null) {
				contact.ringtoneId = 0;
			} else {

				Uri ringtoneUri = Uri.parse(ringtoneUrl);

				if (ringtoneUri == null) {
					contact.ringtoneId = 0;
				}

				// ringtoneId is the URI's last path segment read as a number, and a missing or
				// non-numeric segment leaves 0. The external flag is set only for a non-zero id
				// whose URI text contains /external/.
				String last = ringtoneUri.getLastPathSegment();
				if (last == null) {
					contact.ringtoneId = 0;
				} else {
					try {
						contact.ringtoneId = Integer.parseInt(last);
					} catch (Exception ex) {
						Log.d("parse ringtone uri failure", ringtoneUri.toString());
						contact.ringtoneId = 0;
					}

					if (contact.ringtoneId != 0 && ringtoneUrl.contains("/external/")) {
						contact.ringtoneExternal = 1;
					}
				}
			}

			contact.primaryEmailId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_EMAIL_ID));
			contact.primaryOrganizationId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_ORGANIZATION_ID));
			contact.primaryPhoneId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_PHONE_ID));
			contact.timesContacted  = cursor.getInt(cursor.getColumnIndex(People.TIMES_CONTACTED));
			contact.lastTimeContacted = cursor.getInt(cursor.getColumnIndex(People.LAST_TIME_CONTACTED));

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			// Child rows are fetched with person=<id> selections. In each section, the cursor
			// count sizes the array before the rows are copied into it.
			cursor = contentResolver.query(Contacts.Phones.CONTENT_URI,
					null,
					"person=" + personId,
					null, null);

			if (cursor != null) {

				int count = cursor.getCount();
				next = cursor.moveToFirst();

				if (count < 0) count = 0;
				contact.phoneCount = count;

				contact.phones = new KeyValueEntry[count];

				for (int idx = 0; idx < count && next; idx++, next = cursor.moveToNext()) {

					contact.phones[idx] = new KeyValueEntry();

					contact.phones[idx].id = cursor.getInt(cursor.getColumnIndex(Phones._ID));
					contact.phones[idx].type = cursor.getInt(cursor.getColumnIndex(Phones.TYPE));
					contact.phones[idx].label = cursor.getString(cursor.getColumnIndex(Phones.LABEL));
					contact.phones[idx].number = cursor.getString(cursor.getColumnIndex(Phones.NUMBER));
				}

				cursor.close();
				cursor = null;
			} else {
				contact.phoneCount = 0;
			}

			cursor = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
					null,
					"person=" + personId,
					null, null);

			if (cursor != null) {
				int count = cursor.getCount();
				next = cursor.moveToFirst();

				if (count < 0) count = 0;
				contact.methodCount = count;
				contact.methods = new SectionDef[count];

				for (int idx = 0; idx < count && next; idx++, next = cursor.moveToNext()) {

					contact.methods[idx] = new SectionDef();

					contact.methods[idx].id = cursor.getInt(cursor.getColumnIndex(ContactMethods._ID));
					contact.methods[idx].kind = cursor.getInt(cursor.getColumnIndex(ContactMethods.KIND));
					contact.methods[idx].type = cursor.getInt(cursor.getColumnIndex(ContactMethods.TYPE));
					contact.methods[idx].label = cursor.getString(cursor.getColumnIndex(ContactMethods.LABEL));
					contact.methods[idx].auxData = cursor.getString(cursor.getColumnIndex(ContactMethods.AUX_DATA));
					contact.methods[idx].data = cursor.getString(cursor.getColumnIndex(ContactMethods.DATA));
				}

				cursor.close();
				cursor = null;

			} else {
				contact.methodCount = 0;
			}

			// extract organization info
			cursor = contentResolver.query(Contacts.Organizations.CONTENT_URI,
					null,
					"person=" + personId,
					null, null);

			if (cursor != null) {
				int count = cursor.getCount();
				next = cursor.moveToFirst();

				if (count < 0) count = 0;
				contact.organizationCount = count;
				contact.organizations = new OrganizationEntry[count];

				// Here the cursor is advanced inside the loop body, and the loop is bounded by
				// count.
				for (int idx = 0; idx < count && next; idx++) {

					contact.organizations[idx] = new OrganizationEntry();

					contact.organizations[idx].id = cursor.getInt(cursor.getColumnIndex(Organizations._ID));
					contact.organizations[idx].type = cursor.getInt(cursor.getColumnIndex(Organizations.TYPE));
					contact.organizations[idx].label = cursor.getString(cursor.getColumnIndex(Organizations.LABEL));
					contact.organizations[idx].company = cursor.getString(cursor.getColumnIndex(Organizations.COMPANY));
					contact.organizations[idx].title = cursor.getString(cursor.getColumnIndex(Organizations.TITLE));

					cursor.moveToNext();
				}

				cursor.close();
				cursor = null;

			} else {
				contact.organizationCount = 0;
			}

			// extract photo info
			cursor = contentResolver.query(Contacts.Photos.CONTENT_URI,
					null,
					"person=" + personId,
					null, null);

			if (cursor == null) {
				request.setTag(ResultCode.SUCCESS);
				return;
			}

			next = cursor.moveToFirst();

			if (next) {
				// Only the photo's byte length goes into the header. getContactPhoto returns the
				// bytes themselves.
				photo = cursor.getBlob(cursor.getColumnIndex(Photos.DATA));
				if (photo != null) {
					contact.photoLength = photo.length;
				}
			}

			cursor.close();
			cursor = null;

			ArrayList res = new ArrayList();
			appendContactData(contact, res);
			request.setItems(res);
			request.setTag(ResultCode.SUCCESS);

		} else {
			if (cursor != null) cursor.close();
			request.setTag(ResultCode.INVALID_PARAMETER);
		}

	}

	/**
	 * Overwrites a person and reconciles its phones, methods and organizations with a DataHeader
	 * built from the request. Stored child rows are updated in cursor order, extra incoming
	 * entries are inserted, and stored rows left over are deleted.
	 */
	public void updateContact(final Context context, final ApiRequest request) {
		if (request.getCount() < 3) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// The header is parsed from the request by the DataHeader constructor, and only a positive
		// personId from it is accepted.
		DataHeader newContact = new DataHeader(request, 2);
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		boolean next = false;
		ContentValues values = new ContentValues();

		if (newContact.personId <= 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// update contact information
		Uri contactUri = Uri.withAppendedPath(People.CONTENT_URI, newContact.personId + "");
		cursor = contentResolver.query(contactUri,
				null,
				null,
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		values.clear();
		// NAME is written as given, null included, while empty notes are cleared to null.
		values.put(People.NAME, newContact.name);

		if (!ByteUtils.isNullOrEmpty(newContact.notes)) {
			values.put(People.NOTES, newContact.notes);
		} else {
			values.putNull(People.NOTES);
		}

		next = cursor != null? cursor.moveToFirst() : false;

		if (next) {
			int starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));
			// The stored value is compared with the raw starred value before folding to 0 or 1.
			// Stored 1 against incoming 5 counts as a change, and 1 is written again.
			if (starred != newContact.starred) {
				if (newContact.starred > 0) {
					newContact.starred = 1;
				} else {
					newContact.starred = 0;
				}
				values.put(People.STARRED, newContact.starred);
			}
		} else {
			// When the person row does not exist, starred is written as received, without folding
			// to 0 or 1.
			values.put(People.STARRED, newContact.starred);
		}

		// Counters and primary ids are written only when positive, and lastTimeContacted only when
		// non-zero. A 0 therefore leaves the stored value alone.
		if (newContact.timesContacted > 0) {
			values.put(People.TIMES_CONTACTED, newContact.timesContacted);
		}

		if (newContact.lastTimeContacted != 0) {
			values.put(People.LAST_TIME_CONTACTED, newContact.lastTimeContacted);
		}

		if (newContact.primaryEmailId > 0) {
			values.put(People.PRIMARY_EMAIL_ID, newContact.primaryEmailId);
		}

		if (newContact.primaryOrganizationId > 0) {
			values.put(People.PRIMARY_ORGANIZATION_ID, newContact.primaryOrganizationId);
		}

		if (newContact.primaryPhoneId > 0) {
			values.put(People.PRIMARY_PHONE_ID, newContact.primaryPhoneId);
		}

		// An unknown id inserts a new person instead of updating. The child rows below still use
		// the requested personId.
		if (cursor.getCount() > 0) {
			contentResolver.update(contactUri, values, null, null);
		} else {
			contentResolver.insert(People.CONTENT_URI, values);
		}

		cursor.close();
		cursor = null;

		// update phone info
		int count = newContact.phoneCount;
		if (count < 0) count = newContact.phoneCount = 0;

		cursor = contentResolver.query(Contacts.Phones.CONTENT_URI,
				null,
				"person=" + newContact.personId,
				null, null);

		next = cursor != null ? cursor.moveToFirst() : false;

		// Rows are paired by position. With 3 incoming phones and 5 stored rows, the first 3
		// stored rows are updated and the last 2 deleted. With 3 incoming and 1 stored, one update
		// and two inserts run.
		for (int idx = 0; idx < count; idx++) {

			values.clear();

			// The first incoming entry is marked ISPRIMARY, and later entries carry no ISPRIMARY
			// value.
			if (idx == 0) {
				values.put(Phones.ISPRIMARY, 1);
			}

			values.put(Phones.PERSON_ID, newContact.personId);
			values.put(Phones.TYPE, newContact.phones[idx].type);

			// A label is written only for TYPE_CUSTOM and cleared otherwise, even when one was
			// sent.
			if (newContact.phones[idx].type == Phones.TYPE_CUSTOM) {
				values.put(Phones.LABEL, newContact.phones[idx].label);
			} else {
				values.putNull(Phones.LABEL);
			}

			values.put(Phones.NUMBER, newContact.phones[idx].number);

			if (next) {
				int recordId = cursor.getInt(cursor.getColumnIndex(Phones._ID));
				Uri phoneUri = Uri.withAppendedPath(Phones.CONTENT_URI, recordId + "");
				contentResolver.update(phoneUri, values, null, null);
				
				next = cursor.moveToNext();
			} else {
				contentResolver.insert(Phones.CONTENT_URI, values);
			}
		}

		// we have extra records in database that need to deleted
		while (next) {
			int recordId = cursor.getInt(cursor.getColumnIndex(Phones._ID));
			Uri deleteUri = Uri.withAppendedPath(Phones.CONTENT_URI, recordId + "");
			contentResolver.delete(deleteUri, null, null);
			
			next = cursor.moveToNext();
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		// update contact method info
		count = newContact.methodCount;
		if (count < 0) count = newContact.methodCount = 0;

		cursor = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
				null,
				"person=" + newContact.personId,
				null, null);

		next = cursor != null ? cursor.moveToFirst() : false;

		for (int idx = 0; idx < count; idx++) {

			values.clear();

			if (idx == 0) {
				values.put(ContactMethods.ISPRIMARY, 1);
			}

			values.put(ContactMethods.KIND, newContact.methods[idx].kind);
			values.put(ContactMethods.TYPE, newContact.methods[idx].type);

			if (newContact.methods[idx].type == ContactMethods.TYPE_CUSTOM) {
				values.put(ContactMethods.LABEL, newContact.methods[idx].label);
			} else {
				values.putNull(ContactMethods.LABEL);
			}

			// Aux data is kept only for KIND_IM entries and cleared for any other kind.
			if (newContact.methods[idx].kind == Contacts.KIND_IM) {
				values.put(ContactMethods.AUX_DATA, newContact.methods[idx].auxData);
			} else {
				values.putNull(ContactMethods.AUX_DATA);
			}

			values.put(ContactMethods.DATA, newContact.methods[idx].data);
			values.put(ContactMethods.PERSON_ID, newContact.personId);

			if (next) {
				int recordId = cursor.getInt(cursor.getColumnIndex(ContactMethods._ID));
				Uri methodUri = Uri.withAppendedPath(ContactMethods.CONTENT_URI, recordId + "");
				contentResolver.update(methodUri, values, null, null);
				
				next = cursor.moveToNext();
			} else {
				contentResolver.insert(ContactMethods.CONTENT_URI, values);
			}
		}

		// we have extra records in database that need to delete
		while (next) {
			int recordId = cursor.getInt(cursor.getColumnIndex(ContactMethods._ID));
			Uri deleteUri = Uri.withAppendedPath(ContactMethods.CONTENT_URI, recordId + "");
			contentResolver.delete(deleteUri, null, null);
			
			next = cursor.moveToNext();
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		// update organization info
		count = newContact.organizationCount;
		if (count < 0) count = newContact.organizationCount = 0;

		cursor = contentResolver.query(Contacts.Organizations.CONTENT_URI,
				null,
				"person=" + newContact.personId,
				null, null);

		next = cursor != null ? cursor.moveToFirst() : false;

		for (int idx = 0; idx < count; idx++) {

			values.clear();

			if (idx == 0) {
				values.put(Organizations.ISPRIMARY, 1);
			}

			values.put(Organizations.PERSON_ID, newContact.personId);
			values.put(Organizations.TYPE, newContact.organizations[idx].type);

			if (newContact.organizations[idx].type == Organizations.TYPE_CUSTOM) {
				values.put(Organizations.LABEL, newContact.organizations[idx].label);
			} else {
				values.putNull(Organizations.LABEL);
			}

			values.put(Organizations.COMPANY, newContact.organizations[idx].company);
			values.put(Organizations.TITLE, newContact.organizations[idx].title);

			if (next) {
				int recordId = cursor.getInt(cursor.getColumnIndex(Organizations._ID));
				Uri organizationUri = Uri.withAppendedPath(Organizations.CONTENT_URI, recordId + "");
				contentResolver.update(organizationUri, values, null, null);
				
				next = cursor.moveToNext();
			} else {
				contentResolver.insert(Organizations.CONTENT_URI, values);
			}
		}

		// we have extra records in database that need to delete
		while (next) {
			int recordId = cursor.getInt(cursor.getColumnIndex(Organizations._ID));
			Uri deleteUri = Uri.withAppendedPath(Organizations.CONTENT_URI, recordId + "");
			contentResolver.delete(deleteUri, null, null);

			next = cursor.moveToNext();
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		// The reply is SUCCESS with an empty item list.
		request.setTag(ResultCode.SUCCESS);
		request.setItems(new ArrayList());
	}


	/**
	 * Rewrites a person's header fields from a fixed 14-item layout. The items are id, name, three
	 * skipped items, notes, starred, ringtone id and external flag. Then come three more skipped
	 * items, times contacted and last time contacted.
	 */
	public void updateContactFull(final Context context, final ApiRequest request) {
		if (request.getCount() < 14) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int personId = request.readInt();
		String name = request.readString();
		// skip three fields
		request.skip();
		request.skip();
		request.skip();

		String notes = request.readString();
		int newStarred = request.readInt();
		int ringtoneId = request.readInt();
		int external = request.readInt();

		// skip three fields
		request.skip();
		request.skip();
		request.skip();

		int timesContacted = request.readInt();
		int lastTimeContacted = request.readInt();

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, personId + "");

		Cursor cursor = context.getContentResolver().query(uri,
				null,
				null,
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (!next) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// The stored STARRED is read so that it is written only when it differs from the requested
		// value. No person row gives INVALID_PARAMETER.
		int starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

		cursor.close();
		cursor = null;

		ContentValues values = new ContentValues();

		// An empty name or empty notes clears the column to null.
		if (!ByteUtils.isNullOrEmpty(name)) {
			values.put(People.NAME, name);
		} else {
			values.putNull(People.NAME);
		}

		if (!ByteUtils.isNullOrEmpty(notes)) {
			values.put(People.NOTES, notes);
		} else {
			values.putNull(People.NOTES);
		}

		if (newStarred != starred) {
			values.put(People.STARRED, newStarred);
		}

		Uri ringtoneUri = null;
		// A ringtone id of 0 or less clears CUSTOM_RINGTONE. Otherwise the internal or external
		// audio URI is stored, as in setContactRingtone.
		if (ringtoneId > 0) {
			if (external > 0) {
				ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId + "");
			} else {
				ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtoneId + "");
			}
		}

		if (ringtoneUri != null) {
			values.put(People.CUSTOM_RINGTONE, ringtoneUri.toString());
		} else {
			values.putNull(People.CUSTOM_RINGTONE);
		}

		// The contact counters are written unconditionally, unlike in updateContact, which skips
		// values that are not positive.
		values.put(People.TIMES_CONTACTED, timesContacted);
		values.put(People.LAST_TIME_CONTACTED, lastTimeContacted);

		int result = context.getContentResolver().update(uri, values, null, null);

		request.setItems(new ArrayList());

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.FAILURE);
		}
	}

	/**
	 * Updates one phone row by its own id with type, label and number. 0 changed rows gives
	 * INVALID_PARAMETER, and the reply always carries an empty item list.
	 */
	public void updatePhone(final Context context, final ApiRequest request) {

		if (request.getCount() < 4) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		int type = request.readInt();
		String label = request.readString();
		String number = request.readString();

		ContentValues values = new ContentValues();

		values.put(Contacts.Phones.TYPE, type);

		// A label is kept only for type 0 with non-empty text, and any other case stores null.
		// An empty number also becomes null.
		if (type == Phones.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.Phones.LABEL, label);
		} else {
			values.putNull(Contacts.Phones.LABEL);
		}

		if (!ByteUtils.isNullOrEmpty(number)) {
			values.put(Contacts.Phones.NUMBER, number);
		} else {
			values.putNull(Contacts.Phones.NUMBER);
		}

		Uri phoneUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().update(phoneUri, values, null, null);

		request.setItems(new ArrayList());
		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Updates one contact method row by its id. Every column in the update is either set or
	 * cleared to null, so the row ends up holding only the values sent.
	 */
	public void updateContactMethod(final Context context, final ApiRequest request) {

		if (request.getCount() < 6) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		int kind = request.readInt();
		int type = request.readInt();
		String label = request.readString();
		String auxData = request.readString();
		String data = request.readString();

		ContentValues values = new ContentValues();

		values.put(Contacts.ContactMethods.KIND, kind);
		values.put(Contacts.ContactMethods.TYPE, type);

		if (type == ContactMethods.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.ContactMethods.LABEL, label);
		} else {
			values.putNull(Contacts.ContactMethods.LABEL);
		}

		if (kind == Contacts.KIND_IM && !ByteUtils.isNullOrEmpty(auxData)) {
			values.put(Contacts.ContactMethods.AUX_DATA, auxData);
		} else {
			values.putNull(Contacts.ContactMethods.AUX_DATA);
		}

		if (!ByteUtils.isNullOrEmpty(data)) {
			values.put(Contacts.ContactMethods.DATA, data);
		} else {
			values.putNull(Contacts.ContactMethods.DATA);
		}

		Uri methodUri = Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().update(methodUri, values, null, null);

		request.setItems(new ArrayList());

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Updates one organization row by its id. An empty company or title, or a label on a type
	 * other than TYPE_CUSTOM, is cleared to null. 0 changed rows gives INVALID_PARAMETER.
	 */
	public void updateOrganization(final Context context, final ApiRequest request) {

		if (request.getCount() < 5) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		int type = request.readInt();
		String label = request.readString(); // only meaningful for type = 0
		String company = request.readString();
		String title = request.readString();

		ContentValues values = new ContentValues();

		values.put(Contacts.Organizations.TYPE, type);

		if (type == Organizations.TYPE_CUSTOM && !ByteUtils.isNullOrEmpty(label)) {
			values.put(Contacts.Organizations.LABEL, label);
		} else {
			values.putNull(Contacts.Organizations.LABEL);
		}

		if (!ByteUtils.isNullOrEmpty(company)) {
			values.put(Contacts.Organizations.COMPANY, company);
		} else {
			values.putNull(Contacts.Organizations.COMPANY);
		}

		if (!ByteUtils.isNullOrEmpty(title)) {
			values.put(Contacts.Organizations.TITLE, title);
		} else {
			values.putNull(Contacts.Organizations.TITLE);
		}

		Uri organizationUri = Uri.withAppendedPath(Contacts.Organizations.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().update(organizationUri, values, null, null);

		request.setItems(new ArrayList());
		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Deletes one person row by id; 0 rows deleted gives FAILURE.
	 */
	public void deleteContact(final Context context, final ApiRequest request) {

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");

		int result = context.getContentResolver().delete(uri, null, null);

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.FAILURE);
		}
	}

	/**
	 * Deletes every people row. Only an exception sets a tag, and that tag is FAILURE.
	 */
	public void deleteAllContacts(final Context context, final ApiRequest request) {
		try {
			context.getContentResolver().delete(People.CONTENT_URI, null, null);
		} catch (Exception ex) {
			request.setTag(ResultCode.FAILURE);
		}
	}

	/**
	 * Deletes one phone by its row id; no such row gives INVALID_PARAMETER.
	 */
	public void deletePhone(final Context context, final ApiRequest request) {

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().delete(uri, null, null);

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Deletes one contact method by its row id; no such row gives INVALID_PARAMETER.
	 */
	public void deleteContactMethod(final Context context, final ApiRequest request) {

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		Uri uri = Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().delete(uri, null, null);

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Deletes one organization by its row id; no such row gives INVALID_PARAMETER.
	 */
	public void deleteOrganization(final Context context, final ApiRequest request) {
		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int entryId = request.readInt();
		Uri uri = Uri.withAppendedPath(Contacts.Organizations.CONTENT_URI, entryId + "");
		int result = context.getContentResolver().delete(uri, null, null);

		if (result > 0) {
			request.setTag(ResultCode.SUCCESS);
		} else {
			request.setTag(ResultCode.INVALID_PARAMETER);
		}
	}

	/**
	 * Replies with one item, the number of people rows, and also logs that count.
	 */
	public void countContacts(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		Cursor cursor = context.getContentResolver().query(People.CONTENT_URI, null, null, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		int count = cursor.getCount();

		res.add(ByteUtils.intToBytes(count));

		cursor.close();
		cursor = null;

		Log.i("example.sync.service", "" + count);

		request.setTag(ResultCode.SUCCESS);
		request.setItems(res);
	}

	/**
	 * Replies with the number of people followed by each person id in _id order. A null or empty
	 * cursor gives a single 0 item.
	 */
	public void listContactIds(final Context context, final ApiRequest request) {

		Cursor cursor = context.getContentResolver().query(People.CONTENT_URI, 
				null, null, null, "_id");
		ArrayList ids = new ArrayList();
		int count;

		if (cursor != null && cursor.getCount() > 0) {

			count = cursor.getCount();
			Log.d("Example get contact ids count", "" + count);
			boolean next;

			ids.add(ByteUtils.intToBytes(count));

			next = cursor.moveToFirst();

			while (next) {
				int id = cursor.getInt(cursor.getColumnIndex(People._ID));
				ids.add(ByteUtils.intToBytes(id));
				if (next) next = cursor.moveToNext();
			}

			cursor.close();
			cursor = null;

		} else {
			ids.add(ByteUtils.intToBytes(0));
		}

		request.setTag(ResultCode.SUCCESS);
		request.setItems(ids);
	}

	/**
	 * Returns one page of people with ids above greaterThan, at most pageCount of them. The reply
	 * holds their header fields followed by a tagged list of photo, phone, method and organization
	 * entries.
	 */
	public void listContactsPage(final Context context, final ApiRequest request) {

		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		// greaterThan is an exclusive lower bound on _id, and rows come in _id order. With
		// greaterThan 100, ids 105, 107 and 110, and pageCount 2, the page holds 105 and 107.
		int greaterThan = request.readInt();
		int pageCount = request.readInt();

		if (pageCount <= 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		ContentResolver contentResolver = context.getContentResolver();
		boolean next = false;
		Cursor cursor = context.getContentResolver().query(
				People.CONTENT_URI, 
				contactProjection,
				"people._id>" + greaterThan,
				null, "_id");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		int count = cursor.getCount();
		int actualCount;
		next = cursor.moveToFirst();

		// actualCount is the smaller of the row count and pageCount, which is 2 in the example
		// above.
		if (count <= pageCount) {
			actualCount = count;
		} else {
			actualCount = pageCount;
		}

		ArrayList res = new ArrayList();
		int ids[] = new int[actualCount];

		// Items start with a constant 0 and actualCount. Then come eight items per contact: id,
		// name, starred, ringtone id, external flag, notes, times contacted and last time
		// contacted.
		res.add(ByteUtils.intToBytes(0));
		res.add(ByteUtils.intToBytes(actualCount));

		for (int idx = 0; idx < actualCount && next; idx++, next = cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex(People._ID));
			byte[] name = cursor.getBlob(cursor.getColumnIndex(People.NAME));
			int starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

			int ringtoneId = 0;
			int external = 0;

			String ringtoneUrl = cursor.getString(cursor.getColumnIndex(People.CUSTOM_RINGTONE));

			if (ringtoneUrl != null) {

				Uri ringtoneUri = Uri.parse(ringtoneUrl);

				// A last segment that is not a number leaves ringtoneId at 0, and the external
				// flag needs a non-zero id.
				try {
					ringtoneId = Integer.parseInt(ringtoneUri.getLastPathSegment());
				} catch (Exception ex) {
				}

				if (ringtoneId != 0 && ringtoneUrl.contains("/external/")) {
					external = 1;
				}
			}

			byte[] notes = cursor.getBlob(cursor.getColumnIndex(People.NOTES));
			int timesContacted = cursor.getInt(cursor.getColumnIndex(People.TIMES_CONTACTED));
			int lastTimeContacted = cursor.getInt(cursor.getColumnIndex(People.LAST_TIME_CONTACTED));

			ids[idx] = id;

			res.add(ByteUtils.intToBytes(id));

			if (name == null) name = ByteUtils.EMPTY_BYTES;
			res.add(name);
			res.add(ByteUtils.intToBytes(starred));
			res.add(ByteUtils.intToBytes(ringtoneId));
			res.add(ByteUtils.intToBytes(external));

			if (notes == null) notes = ByteUtils.EMPTY_BYTES;

			res.add(notes);
			res.add(ByteUtils.intToBytes(timesContacted));
			res.add(ByteUtils.intToBytes(lastTimeContacted));
		}

		cursor.close();
		cursor = null;

		// lastRecord is the largest id on the page, 107 in the example, and an empty page leaves
		// it at 0.
		int lastRecord = 0;

		if (actualCount >= 1) {
			lastRecord = ids[actualCount - 1];
		}

		// This is a placeholder for the number of tagged entries that follow. pos records its
		// slot, and it is overwritten once all four child queries are done.
		int pos = res.size();
		res.add(ByteUtils.intToBytes(0)); // to be fixed later
		int actualEntryCount = 0;

		// Child queries use the id range (greaterThan, lastRecord], which is person>100 and
		// person<=107 in the example. Each row is mapped to its page position by searching ids, so
		// person 107 becomes index 1.
		cursor = context.getContentResolver().query(
				Contacts.Photos.CONTENT_URI,
				photoProjection,
				"person>" + greaterThan + " and person<=" + lastRecord,
				null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();

		for (; next; next = cursor.moveToNext()) {
			int personId = cursor.getInt(cursor.getColumnIndex(Photos.PERSON_ID));

			int index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == personId) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				continue;
			}

			byte[] data = cursor.getBlob(cursor.getColumnIndex(Photos.DATA));
			if (data == null) continue;

			actualEntryCount++;

			// Each entry starts with the page index and a tag. Tag 3 is a photo with one more
			// item, its byte length. Tags 4 (phone), 5 (contact method) and 6 (organization)
			// follow below with four, six and five more items.
			res.add(ByteUtils.intToBytes(index));
			res.add(ByteUtils.intToBytes(3)); // photo
			res.add(ByteUtils.intToBytes(data.length));
		}

		cursor.close();
		cursor = null;

		// set phone entries for the batch of contacts

		cursor = contentResolver.query(
				Contacts.Phones.CONTENT_URI,
				phoneProjection,
				"person>" + greaterThan + " and person<=" + lastRecord,
				null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();

		while (next) {
			int personId = cursor.getInt(cursor.getColumnIndex(Phones.PERSON_ID));

			int index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == personId) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			int phoneId = cursor.getInt(cursor.getColumnIndex(Phones._ID));
			int phoneType = cursor.getInt(cursor.getColumnIndex(Phones.TYPE));
			byte[] phoneLabel = cursor.getBlob(cursor.getColumnIndex(Phones.LABEL));
			byte[] phoneNumber = cursor.getBlob(cursor.getColumnIndex(Phones.NUMBER));

			// Phones with a null number are left out and not counted, and a null label becomes an
			// empty item.
			if (phoneNumber == null) {
				next = cursor.moveToNext();
				continue;
			}

			if (phoneLabel == null) {
				phoneLabel = ByteUtils.EMPTY_BYTES;
			}

			actualEntryCount++;

			res.add(ByteUtils.intToBytes(index));
			res.add(ByteUtils.intToBytes(4)); // phone
			res.add(ByteUtils.intToBytes(phoneId));
			res.add(ByteUtils.intToBytes(phoneType));
			res.add(phoneLabel);
			res.add(phoneNumber);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// contact methods

		cursor = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
				contactMethodProjection,
				"person>" + greaterThan + " and person<=" + lastRecord,
				null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();

		while (next) {
			int personId = cursor.getInt(cursor.getColumnIndex(ContactMethods.PERSON_ID));

			int index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == personId) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			int methodId = cursor.getInt(cursor.getColumnIndex(ContactMethods._ID));
			int kind = cursor.getInt(cursor.getColumnIndex(ContactMethods.KIND));
			int type = cursor.getInt(cursor.getColumnIndex(ContactMethods.TYPE));
			byte[] label = cursor.getBlob(cursor.getColumnIndex(ContactMethods.LABEL));
			byte[] auxData = cursor.getBlob(cursor.getColumnIndex(ContactMethods.AUX_DATA));
			byte[] data = cursor.getBlob(cursor.getColumnIndex(ContactMethods.DATA));

			// no data to return
			if (data == null) {
				next = cursor.moveToNext();
				continue;
			}

			if (label == null) label = ByteUtils.EMPTY_BYTES;
			if (auxData == null) auxData = ByteUtils.EMPTY_BYTES;

			actualEntryCount++;

			res.add(ByteUtils.intToBytes(index));
			res.add(ByteUtils.intToBytes(5)); // contact method
			res.add(ByteUtils.intToBytes(methodId));
			res.add(ByteUtils.intToBytes(type));
			res.add(ByteUtils.intToBytes(kind));
			res.add(label);
			res.add(auxData);
			res.add(data);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// fetch organizations for certain person ids

		cursor = contentResolver.query(Contacts.Organizations.CONTENT_URI,
				organizationProjection,
				"person>" + greaterThan + " and person<=" + lastRecord,
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();

		while (next) {
			int personId = cursor.getInt(cursor.getColumnIndex(Organizations.PERSON_ID));

			int index = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == personId) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			int organizationId = cursor.getInt(cursor.getColumnIndex(Organizations._ID));
			int type = cursor.getInt(cursor.getColumnIndex(Organizations.TYPE));
			byte[] label = cursor.getBlob(cursor.getColumnIndex(Organizations.LABEL));
			byte[] company = cursor.getBlob(cursor.getColumnIndex(Organizations.COMPANY));
			byte[] title = cursor.getBlob(cursor.getColumnIndex(Organizations.TITLE));

			// An organization with neither company nor title is left out. Otherwise each missing
			// column becomes an empty item.
			if (company == null && title == null) {
				next = cursor.moveToNext();
				continue;
			}

			if (company == null) company = ByteUtils.EMPTY_BYTES;
			if (title == null) title = ByteUtils.EMPTY_BYTES;
			if (label == null) label = ByteUtils.EMPTY_BYTES;

			actualEntryCount++;

			res.add(ByteUtils.intToBytes(index));
			res.add(ByteUtils.intToBytes(6)); // organization
			res.add(ByteUtils.intToBytes(organizationId));
			res.add(ByteUtils.intToBytes(type));
			res.add(label);
			res.add(company);
			res.add(title);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// The placeholder at pos receives the final entry count. For example, two phones and one
		// photo give 3.
		res.set(pos, ByteUtils.intToBytes(actualEntryCount));

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Builds a full DataHeader for every person, then attaches photo length, phones, methods and
	 * organizations from four queries over whole tables. It writes the people count and then each
	 * contact through appendContactData.
	 */
	public void listAllContacts(final Context context, final ApiRequest request) {
		ContentResolver contentResolver = context.getContentResolver();
		boolean next = false;
		Cursor cursor = context.getContentResolver().query(People.CONTENT_URI,
				new String[] {
					People._ID, 
					People.NAME, 
					People.STARRED, 
					People.NOTES, 
					People.PRIMARY_EMAIL_ID,
					People.PRIMARY_ORGANIZATION_ID,
					People.PRIMARY_PHONE_ID,
					People.TIMES_CONTACTED,
					People.LAST_TIME_CONTACTED,
					People.CUSTOM_RINGTONE
				}, null, null, "_id");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		int count = cursor.getCount();

		ArrayList res = new ArrayList();
		res.add(ByteUtils.intToBytes(count));

		DataHeader[] contacts = new DataHeader[count];

		for (int idx = 0; idx < count && next; idx++, next = cursor.moveToNext()) {
			contacts[idx] = new DataHeader();

			contacts[idx].personId = cursor.getInt(cursor.getColumnIndex(People._ID));
			contacts[idx].name = cursor.getString(cursor.getColumnIndex(People.NAME));
			contacts[idx].starred = cursor.getInt(cursor.getColumnIndex(People.STARRED));

			if (contacts[idx].starred > 0) {
				contacts[idx].starred = 1;
			} else {
				contacts[idx].starred = 0;
			}

			String ringtoneUrl = cursor.getString(cursor.getColumnIndex(People.CUSTOM_RINGTONE));

			if (ringtoneUrl == null) {
				contacts[idx].ringtoneId = 0;
			} else {

				Uri ringtoneUri = Uri.parse(ringtoneUrl);
				try {
					contacts[idx].ringtoneId = Integer.parseInt(ringtoneUri.getLastPathSegment());
				} catch (Exception ex) {
					contacts[idx].ringtoneId = 0;
				}
				// Here the external flag depends only on the URI text, not on a successfully
				// parsed id as in getContact.
				if (ringtoneUrl.contains("/external/")) {
					contacts[idx].ringtoneExternal = 1;
				}
			}

			contacts[idx].notes = cursor.getString(cursor.getColumnIndex(People.NOTES));

			contacts[idx].primaryEmailId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_EMAIL_ID));
			contacts[idx].primaryOrganizationId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_ORGANIZATION_ID));
			contacts[idx].primaryPhoneId = cursor.getInt(cursor.getColumnIndex(People.PRIMARY_PHONE_ID));
			contacts[idx].timesContacted  = cursor.getInt(cursor.getColumnIndex(People.TIMES_CONTACTED));
			contacts[idx].lastTimeContacted = cursor.getInt(cursor.getColumnIndex(People.LAST_TIME_CONTACTED));
		}

		cursor.close();
		cursor = null;

		// fetch photo info

		cursor = context.getContentResolver().query(Contacts.Photos.CONTENT_URI, 
				new String[] {Photos.DATA, Photos.PERSON_ID},
				null, 
				null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		for (; next; next = cursor.moveToNext()) {
			// Each photo row is compared with every contact. getBlob(0) reads DATA, the first
			// column in this query's projection.
			for (int idx = 0; idx < count; idx++) {
				if (contacts[idx].personId == cursor.getInt(cursor.getColumnIndex(Photos.PERSON_ID))) {
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						contacts[idx].photoLength = data.length;
					}
				}
			}
		}

		cursor.close();
		cursor = null;

		// fetch phone entries

		cursor = contentResolver.query(Contacts.Phones.CONTENT_URI,
				new String[] {Phones.PERSON_ID, 
				Phones._ID, 
				Phones.TYPE, 
				Phones.LABEL, 
				Phones.NUMBER
				},
				null, 
				null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		while (next) {
			// Rows are attached to contacts by a linear search on personId and collected in
			// pendingPhones. They are copied into the fixed phones array afterwards.
			int personId = cursor.getInt(cursor.getColumnIndex(Phones.PERSON_ID));

			int index = -1;
			for (int idx = 0; idx < count; idx++) {
				if (contacts[idx].personId == personId) {
					index = idx;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			KeyValueEntry entry = new KeyValueEntry();

			entry.id = cursor.getInt(cursor.getColumnIndex(Phones._ID));
			entry.type = cursor.getInt(cursor.getColumnIndex(Phones.TYPE));
			entry.label = cursor.getString(cursor.getColumnIndex(Phones.LABEL));
			entry.number = cursor.getString(cursor.getColumnIndex(Phones.NUMBER));

			contacts[index].pendingPhones.add(entry);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// composite all phone entries to main structure

		for (int idx = 0; idx < count; idx++) {
			// phoneCount and phones are rebuilt from pendingPhones, which is then cleared. Contact
			// methods and organizations go through the same steps below.
			contacts[idx].phoneCount = contacts[idx].pendingPhones.size();
			contacts[idx].phones = new KeyValueEntry[contacts[idx].phoneCount];
			for (int i = 0; i < contacts[idx].phoneCount; i++) {
				contacts[idx].phones[i] = (KeyValueEntry) contacts[idx].pendingPhones.get(i);
			}
			contacts[idx].pendingPhones.clear();
		}

		// fetch contact method items

		cursor = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
				new String[] {
					ContactMethods.PERSON_ID,
					ContactMethods._ID,
					ContactMethods.KIND,
					ContactMethods.TYPE,
					ContactMethods.LABEL,
					ContactMethods.AUX_DATA,
					ContactMethods.DATA
				}, null, null, "person");

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		while (next) {
			int personId = cursor.getInt(cursor.getColumnIndex(ContactMethods.PERSON_ID));
			int index = -1;
			for (int idx = 0; idx < count; idx++) {
				if (contacts[idx].personId == personId) {
					index = idx;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			SectionDef section = new SectionDef();

			section.id = cursor.getInt(cursor.getColumnIndex(ContactMethods._ID));
			section.kind = cursor.getInt(cursor.getColumnIndex(ContactMethods.KIND));
			section.type = cursor.getInt(cursor.getColumnIndex(ContactMethods.TYPE));
			section.label = cursor.getString(cursor.getColumnIndex(ContactMethods.LABEL));
			section.auxData = cursor.getString(cursor.getColumnIndex(ContactMethods.AUX_DATA));
			section.data = cursor.getString(cursor.getColumnIndex(ContactMethods.DATA));

			contacts[index].pendingMethods.add(section);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// composite all section items to main structure

		for (int idx = 0; idx < count; idx++) {
			contacts[idx].methodCount  = contacts[idx].pendingMethods.size();
			contacts[idx].methods = new SectionDef[contacts[idx].methodCount];
			for (int i = 0; i < contacts[idx].methodCount; i++) {
				contacts[idx].methods[i] = (SectionDef) contacts[idx].pendingMethods.get(i);
			}
			contacts[idx].pendingMethods.clear();
		}

		// fetch organization items
		cursor = contentResolver.query(Contacts.Organizations.CONTENT_URI,
				new String[] {
					Organizations.PERSON_ID,
					Organizations._ID,
					Organizations.TYPE,
					Organizations.LABEL,
					Organizations.COMPANY,
					Organizations.TITLE
				}, null, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		while (next) {
			int personId = cursor.getInt(cursor.getColumnIndex(Organizations.PERSON_ID));
			int index = -1;
			for (int idx = 0; idx < count; idx++) {
				if (contacts[idx].personId == personId) {
					index = idx;
					break;
				}
			}

			if (index == -1) {
				next = cursor.moveToNext();
				continue;
			}

			OrganizationEntry record = new OrganizationEntry();

			record.id = cursor.getInt(cursor.getColumnIndex(Organizations._ID));
			record.type = cursor.getInt(cursor.getColumnIndex(Organizations.TYPE));
			record.label = cursor.getString(cursor.getColumnIndex(Organizations.LABEL));
			record.company = cursor.getString(cursor.getColumnIndex(Organizations.COMPANY));
			record.title = cursor.getString(cursor.getColumnIndex(Organizations.TITLE));

			contacts[index].pendingOrganizations.add(record);

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		// composite all organization items to the main structure
		for (int idx = 0; idx < count; idx++) {
			contacts[idx].organizationCount  = contacts[idx].pendingOrganizations.size();
			contacts[idx].organizations = new OrganizationEntry[contacts[idx].organizationCount];
			for (int i = 0; i < contacts[idx].organizationCount; i++) {
				contacts[idx].organizations[i] = (OrganizationEntry) contacts[idx].pendingOrganizations.get(i);
			}
			contacts[idx].pendingOrganizations.clear();

			// Each contact is written inside the last merge loop, after its organizations are
			// attached, so all of its sections are filled when it is written out.
			appendContactData(contacts[idx], res);
		}

		request.setItems(res);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Replies with one person's raw photo bytes as a single item. No photo row gives
	 * INVALID_PARAMETER, and a row with null data gives NOT_FOUND.
	 */
	public void getContactPhoto(final Context context, final ApiRequest request) {
		ArrayList res = new ArrayList();

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		Cursor cursor = context.getContentResolver().query(
				Contacts.Photos.CONTENT_URI, 
				null, 
				"person=" + id, 
				null, null
		);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (next) {
			byte[] data = cursor.getBlob(cursor.getColumnIndex(Photos.DATA));
			if (data == null) {
				request.setTag(ResultCode.NOT_FOUND);
				cursor.close();
				return;
			}

			res.add(data);
			cursor.close();

			request.setTag(ResultCode.SUCCESS);
			request.setItems(res);
			return;
		}

		cursor.close();
		request.setTag(ResultCode.INVALID_PARAMETER);
	}


	/**
	 * Clears a person's photo by passing null data to setPhotoData. Only negative ids are
	 * rejected.
	 */
	public void deleteContactPhoto(final Context context, final ApiRequest request) {

		if (request.getCount() < 1) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		if (id < 0) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");
		People.setPhotoData(context.getContentResolver(), uri, null);
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Stores photo bytes for a person through setPhotoData. The Photos query before it only tests
	 * for a null cursor, which gives FAILURE; its rows are not read.
	 */
	public void setContactPhoto(final Context context, final ApiRequest request) {
		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		byte[] photo = request.readBytes();

		if (photo == null) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		Cursor cursor = context.getContentResolver().query(
				Contacts.Photos.CONTENT_URI, 
				null, 
				"person = " + id, 
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");
		People.setPhotoData(context.getContentResolver(), uri, photo);

		cursor.close();
		cursor = null;

		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Makes a person's memberships in user groups match the list sent. Memberships in unlisted
	 * groups are deleted and listed groups not yet joined are inserted. Memberships in system
	 * groups and in "Starred in Android" are left as they are.
	 */
	public void syncContactGroups(final Context context, final ApiRequest request) {

		if (request.getCount() < 2) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		int id = request.readInt();
		int groupCount = request.readInt();

		// The request must hold exactly the id, the count and count group ids. For example,
		// groupCount 3 needs 5 items.
		if (request.getCount() != groupCount + 2 ) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		Uri uri = Uri.withAppendedPath(People.CONTENT_URI, id + "");

		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		boolean next = cursor.moveToFirst();
		if (!next) {
			request.setTag(ResultCode.INVALID_PARAMETER);
			return;
		}

		cursor.close();
		cursor = null;

		// groupIds keeps accepted ids at their request position. A rejected, repeated or
		// non-positive id leaves its slot at 0.
		int[] groupIds = null;

		if (groupCount > 0) {
			groupIds = new int[groupCount];
		}

		for (int i = 0; i < groupCount; i++) {
			groupIds[i] = 0;
		}

		for (int i = 0; i < groupCount; i++) {
			int groupId = request.readInt();

			// we only allow user groups to be set
			if (groupId > 0) {

				if (groupId > 0) {

					Uri groupUri = Uri.withAppendedPath(Groups.CONTENT_URI, groupId + "");
					Cursor groupCursor = context.getContentResolver().query(groupUri, null, null, null, null);

					if (groupCursor == null) {
						request.setTag(ResultCode.FAILURE);
						return;
					}

					next = groupCursor.moveToFirst();
					if (!next) {
						groupCursor.close();
						groupCursor = null;
						continue;
					}

					String name = groupCursor.getString(groupCursor.getColumnIndex(Groups.NAME));
					String systemId = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYSTEM_ID));

					// Groups with a system id or the starred name are not accepted, and ids with
					// no group row are skipped too. Either way, nothing is added for them.
					if (systemId != null || name.equals("Starred in Android")) {
						groupCursor.close();
						groupCursor = null;
						continue;
					}

					groupCursor.close();
					groupCursor = null;

				}

				// avoid duplication
				boolean found = false;
				// This check drops repeats. For example, ids 5 and 5 keep slot 0 as 5 and leave
				// slot 1 at 0.
				for (int acceptedId : groupIds) {
					if (groupId == acceptedId) {
						found = true;
						break;
					}
				}

				if (!found) {
					groupIds[i] = groupId;
				}
			}
		}

		cursor = context.getContentResolver().query(GroupMembership.CONTENT_URI,
				null, 
				"person=" + id,
				null, null);

		if (cursor == null) {
			request.setTag(ResultCode.FAILURE);
			return;
		}

		next = cursor.moveToFirst();
		while (next) {

			int groupId = cursor.getInt(cursor.getColumnIndex(GroupMembership.GROUP_ID));
			int groupMembershipId = cursor.getInt(cursor.getColumnIndex(GroupMembership._ID));

			// also filter out system groups and "Starred in Android"
			Uri groupUri = Uri.withAppendedPath(Groups.CONTENT_URI, groupId + "");
			Cursor groupCursor = context.getContentResolver().query(groupUri, null, null, null, null);
			if (groupCursor == null) {
				request.setTag(ResultCode.FAILURE);
				return;
			}

			next = groupCursor.moveToFirst();
			if (!next) {
				groupCursor.close();
				groupCursor = null;

				// group being deleted
				Uri membershipUri = Uri.withAppendedPath(GroupMembership.CONTENT_URI, groupMembershipId + "");
				context.getContentResolver().delete(membershipUri, null, null);
				next = cursor.moveToNext();
				continue;
			}

			String name = groupCursor.getString(groupCursor.getColumnIndex(Groups.NAME));
			String systemId = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYSTEM_ID));

			if (systemId != null || name.equals("Starred in Android")) {
				groupCursor.close();
				groupCursor = null;
				next = cursor.moveToNext();
				continue;
			}

			groupCursor.close();
			groupCursor = null;

			boolean found = false;

			// A matched id is zeroed in groupIds, so the insert pass below adds only groups the
			// person is not in yet.
			for (int idx = 0; idx < groupCount; idx++) {
				if (groupIds[idx] == groupId) {
					found = true;
					groupIds[idx] = 0;
					break;
				}
			}

			if (!found) {
				Uri membershipUri = Uri.withAppendedPath(GroupMembership.CONTENT_URI, groupMembershipId + "");
				context.getContentResolver().delete(membershipUri, null, null);
			}

			next = cursor.moveToNext();
		}

		cursor.close();
		cursor = null;

		ContentValues values = new ContentValues();

		// The remaining positive ids are new memberships. For example, stored groups {4, 9} and
		// sent ids {4, 7} delete 9, keep 4 and insert 7.
		for (int idx = 0; idx < groupCount; idx++) {

			if (groupIds[idx] <= 0) {
				continue;
			}

			values.clear();
			values.put(GroupMembership.PERSON_ID, id);
			values.put(GroupMembership.GROUP_ID, groupIds[idx]);

			context.getContentResolver().insert(GroupMembership.CONTENT_URI, values);

		}

		request.setTag(ResultCode.SUCCESS);
		request.setItems(new ArrayList());
	}
}
