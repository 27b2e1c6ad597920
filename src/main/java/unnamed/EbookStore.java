package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import cn.jalletro.ndk.Native;
import cn.jalletro.provider.ebooks.EbooksProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class EbookStore
{
	private String[] extensions = null;
	
	private EbookStore() {
		extensions = new String[9];
		extensions[0] = ".txt";
		extensions[1] = ".chm"; 
		extensions[2] = ".pdf";
		extensions[3] = ".ceb";
		extensions[4] = ".umd";
		extensions[5] = ".pdg";
		extensions[6] = ".jar";
		extensions[7] = ".pdb";
		extensions[8] = ".stk";
	}

	private int ensureEbook(Context ctx, String fullPath) {
		if(fullPath == null) return -1;
		
		File file = new File(fullPath);
		fullPath = fullPath.toLowerCase();
		
		ContentResolver resolver = ctx.getContentResolver();  
		Uri uri = EbooksProvider.CONTENT_URI;
		Cursor cursor = resolver.query(uri, null, "kind > -1 and data like ?", new String[] { fullPath }, null);		
		
		if(cursor == null) return -1;	
		
		if(cursor.moveToFirst()) {
			int result = cursor.getInt(cursor.getColumnIndex(EbookColumns._ID));
			cursor.close();
			return result;
		}
		
		cursor.close();
		
		if(!file.exists() || !file.isFile()) {	
			return -2;
		}		
				
		ContentValues values = new ContentValues();
		String fileName = file.getName();
		
		if(!ByteUtils.isNullOrEmpty(fileName)) {
			int dotPos = fileName.lastIndexOf('.');
			if(dotPos > 0) {
				fileName = fileName.substring(0, dotPos);
			}
			values.put("name", fileName);
		}		
		
		values.put("data", fullPath);
		String ext = getExtension(fullPath);
		if(ext != null) 
			values.put("type", ext);
		
		values.put("size", file.length());
		values.put("kind", 5);
		values.put("date_add", System.currentTimeMillis());
		values.put("read_times", 0);
		
		uri = resolver.insert(EbooksProvider.CONTENT_URI, values);
		return Integer.parseInt(uri.getLastPathSegment());
	}
	
	public static EbookStore create() {
		return new EbookStore();
	}
	
	private void fillRecord(MediaItem item, ArrayList list)
	{
		if(list == null || item == null)
			return;
		list.add(ByteUtils.intToBytes(item.id));
		list.add(ByteUtils.stringToBytes(item.name));
		list.add(ByteUtils.stringToBytes(item.mimeType));
		list.add(ByteUtils.longToBytes(item.size));
		list.add(ByteUtils.stringToBytes(item.dataPath));
		list.add(ByteUtils.intToBytes(item.kind));
		list.add(ByteUtils.stringToBytes(item.label));

		list.add(ByteUtils.longToBytes(item.dateAdded));
		list.add(ByteUtils.longToBytes(item.dateModified));	
		list.add(ByteUtils.longToBytes(item.lastReadDate));		
		list.add(ByteUtils.intToBytes(item.readTimes));
	}
	
	private boolean isEbookFile(String path)
	{
		boolean found = false;
		for(int i=0; i<extensions.length; i++) {
			if(path.endsWith(extensions[i])) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private String getExtension(String path) 
	{
		if(path == null) 
			return null;
		if(!path.contains(".")) return null;
		
		return path.substring(path.lastIndexOf("."));
	}

	public void getTotalSize(Context ctx, PacketReader request) {
		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = EbooksProvider.CONTENT_URI;
		long size = 0;

		Cursor cursor = resolver.query(uri,
				new String[] { "size" }, "kind > -1", null, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}

		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
				.moveToNext()) {
			size += cursor.getLong(cursor.getColumnIndex("size"));
		}

		cursor.close();

		ArrayList list = new ArrayList();
		list.add(ByteUtils.longToBytes(size));

		request.setTag(ResultCode.SUCCESS);
		request.setItems(list);
	}

	public void getCount(Context ctx, PacketReader request) {
		// Query the items whose kind is not -1.
		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = EbooksProvider.CONTENT_URI;
		int count = 0;

		Cursor cursor = resolver.query(uri,
				new String[] { "kind" }, "kind > -1", null, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}

		count = cursor.getCount();

		cursor.close();

		// Return the result.
		ArrayList list = new ArrayList();
		list.add(ByteUtils.intToBytes(count));

		request.setTag(ResultCode.SUCCESS);
		request.setItems(list);
	}

	public void addEbook(Context ctx, PacketReader request) {
		int argCount = request.getCount();
		if (argCount < 4) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}
		String name = request.readString();
		String path = request.readString();
		int kind = request.readInt();
		String label = request.readString();
		
		if (ByteUtils.isNullOrEmpty(path) || !isEbookFile(path)) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}
		
		File file = new File(path);
		if(!file.exists()) {
			request.setTag(ResultCode.FAILED);
			return;
		}
		
		path = path.toLowerCase();

		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = EbooksProvider.CONTENT_URI;
		Cursor cursor = resolver.query(uri, null, "data like ?",
				new String[] { path }, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}
		
		if (cursor.moveToFirst()) { // the ebook with the same file path
									// exist.
			cursor.close();
			request.setTag(ResultCode.FAILED);
			return;
		}
		
	
		cursor.close();

		ContentValues values = new ContentValues();
		if (!ByteUtils.isNullOrEmpty(name))
			values.put("name", name);
		values.put("data", path);
		String ext = getExtension(path);
		if(ext != null) 
			values.put("type", ext);
		values.put("size", file.length());
		values.put("kind", kind);

		if (!ByteUtils.isNullOrEmpty(label))
			values.put("label", label);

		values.put("date_add", new Date().getTime());
		values.put("read_times", 0);

		uri = resolver.insert(EbooksProvider.CONTENT_URI, values);
		String strId = uri.getLastPathSegment();

		int id = Integer.parseInt(strId);

		// Return the result.
		ArrayList list = new ArrayList();
		list.add(ByteUtils.intToBytes(id));

		request.setTag(ResultCode.SUCCESS);
		request.setItems(list);
	}

	public void listIds(Context ctx, PacketReader request) {
		Uri uri = EbooksProvider.CONTENT_URI;
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = resolver.query(uri, null, "kind > -1", null, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}
		
		int count = cursor.getCount();
		ArrayList list = new ArrayList();
		list.add(ByteUtils.intToBytes(count));
		boolean hasItem = cursor.moveToFirst();
		int n = 0;

		while (n < count && hasItem) {
			n++;
			list.add(ByteUtils.intToBytes(cursor.getInt(cursor
					.getColumnIndex(EbookColumns._ID))));
			hasItem = cursor.moveToNext();
		}

		cursor.close();

		// Return the result.
		request.setTag(ResultCode.SUCCESS);
		request.setItems(list);
	}

	public void getEbook(Context ctx, PacketReader request) {
		int argCount = request.getCount();

		if (argCount < 1) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		int id = request.readInt();

		Uri uri = Uri.withAppendedPath(EbooksProvider.CONTENT_URI, id + "");
		ContentResolver resolver = ctx.getContentResolver();

		// Cursor of query result.
		Cursor cursor = resolver.query(uri, null, null, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}

		if (!cursor.moveToFirst()) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			cursor.close();
			return;
		}

		// Fill the item to the list.
		MediaItem item = new MediaItem(cursor);
		ArrayList list = new ArrayList();
		fillRecord(item,list);
		
		request.setItems(list);
		// Return the result.
		request.setTag(ResultCode.SUCCESS);
		cursor.close();

	}

	public void listEbooks(Context ctx, PacketReader request) {
		int argCount = request.getCount();

		if (argCount < 2) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		int startId = request.readInt();
		int count = request.readInt();

		if (count < 0) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = EbooksProvider.CONTENT_URI;
		Cursor cursor = resolver.query(uri, null, BaseColumns._ID + " > "
				+ startId + " and kind > -1", null,
				BaseColumns._ID);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}

		boolean hasItem = cursor.moveToFirst();
		int total = cursor.getCount();
		if (total > count)
			total = count;

		// Fill items to list.
		ArrayList list = new ArrayList();
		list.add(ByteUtils.intToBytes(total));
		int n = 0;

		while (n < total && hasItem) {
			n++;
			MediaItem item = new MediaItem(cursor);
			fillRecord(item, list);
			hasItem = cursor.moveToNext();
		}

		cursor.close();

		// Return the result.
		request.setTag(ResultCode.SUCCESS);
		request.setItems(list);
	}

	public void deleteEbook(Context ctx, PacketReader request) {
		int argCount = request.getCount();

		if (argCount < 2) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		int id = request.readInt();
		int deleteFile = request.readInt();

		Uri uri = Uri.withAppendedPath(EbooksProvider.CONTENT_URI, id + "");
		ContentResolver resolver = ctx.getContentResolver();

		// Cursor of query result.
		Cursor cursor = resolver.query(uri, null, null, null, null);

		if (cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}

		if (!cursor.moveToFirst()) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			cursor.close();
			return;
		}

		String path = cursor.getString(cursor.getColumnIndex("data"));

		cursor.close();

		if (deleteFile > 0) { // delete the record and the file
			resolver.delete(uri, null, null);

			if (path != null) { // delete the file on disk.
				File file = new File(path);

				if (file.exists())
					file.delete();
			}

		} else { // only mark the record with kind -1
			ContentValues values = new ContentValues();
			values.put("kind", -1);
			resolver.update(uri, values, null, null);
		}

		// Return the result.
		request.setTag(ResultCode.SUCCESS);
	}

	public void updateEbook(Context ctx, PacketReader request) {
		int argCount = request.getCount();

		if (argCount < 11) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		int id = request.readInt();
		String name = request.readString();
		String type = request.readString();
		// two fields that are not updated
		request.skip();
		request.skip();
		int kind = request.readInt();
		String label = request.readString();
		String dateAdded = request.readString();
		String dateModified = request.readString();
		String lastReadDate = request.readString();
		int readTimes = request.readInt();

		Uri uri = Uri.withAppendedPath(EbooksProvider.CONTENT_URI, id + "");
		ContentValues values = new ContentValues();

		if (!ByteUtils.isNullOrEmpty(name))
			values.put("name", name);
		else
			values.putNull("name");

		if (!ByteUtils.isNullOrEmpty(type))
			values.put("type", type);
		else
			values.putNull("type");

		values.put("kind", kind);

		if (!ByteUtils.isNullOrEmpty(label) && kind == 0)
			values.put("label", label);
		else
			values.putNull("label");

		Date date = ByteUtils.parseDate(dateAdded);
		if (!ByteUtils.isNullOrEmpty(dateAdded))
			values.put("date_add", date.getTime());
		else
			values.putNull("date_add");

		date = ByteUtils.parseDate(dateModified);
		if (!ByteUtils.isNullOrEmpty(dateModified))
			values.put("date_modify", date.getTime());
		else
			values.putNull("date_modify");

		date = ByteUtils.parseDate(lastReadDate);
		if (!ByteUtils.isNullOrEmpty(lastReadDate))
			values.put("date_last_read", date.getTime());
		else
			values.putNull("date_last_read");

		values.put("read_times", readTimes);

		int res = ctx.getContentResolver().update(uri, values, null, null);

		if (res > 0) { // success
			request.setTag(ResultCode.SUCCESS);
		} else { // failed
			request.setTag(ResultCode.INVALID_ARGUMENT);
		}
	}

	public void scanFiles(Context ctx, PacketReader request)
	{
		int argCount = request.getCount();
		if(argCount < 1) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}

		String path = request.readString();
		if (ByteUtils.isNullOrEmpty(path))
		{
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}
		
		File file = new File(path);
		if(!file.exists()) { //not available, return success directly
			request.setTag(ResultCode.SUCCESS);
			return;
		}

		long startTime = System.currentTimeMillis();

		Native nat = new Native();
		String[] files = nat.findMutiFiles(path, extensions, Native.ENDWITH);
		if(files == null) {
			request.setTag(ResultCode.FAILED);
			return;
		}
		for(int i=0; i < files.length; i++) {
			Log.d("get file", files[i]);
			ensureEbook(ctx, files[i]);
		}
		long endTime = System.currentTimeMillis();
		Log.e("cn.jalletro.ebook", "time spent:"+(endTime - startTime));
		request.setTag(ResultCode.SUCCESS);
	}

	public void increaseReadTimes(Context ctx, PacketReader request)
	{
		int argCount = request.getCount();

		if (argCount < 1) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}
		
		int id = request.readInt();
		Uri uri = Uri.withAppendedPath(EbooksProvider.CONTENT_URI,""+id);
		ContentResolver resolver = ctx.getContentResolver();
		
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if(cursor == null) {
			request.setTag(ResultCode.ERROR);
			return;
		}
		
		if(!cursor.moveToFirst()) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			cursor.close();
			return;
		}
		
		int readTimes = cursor.getInt(cursor.getColumnIndex("read_times"));
		cursor.close();
		
		if(readTimes < 0) readTimes = 0;
		
		readTimes++;
		
		ContentValues values = new ContentValues();
		values.put("read_times", readTimes);
		values.put("date_last_read", new Date().getTime());
		
		int res = resolver.update(uri, values, null, null);
		
		if(res > 0) { 		// success
			request.setTag(ResultCode.SUCCESS);
		} else {			// failed
			request.setTag(ResultCode.INVALID_ARGUMENT);
		}
		
	}
	
	public void touchModified(Context ctx, PacketReader request) {
		int argCount = request.getCount();

		if (argCount < 1) {
			request.setTag(ResultCode.INVALID_ARGUMENT);
			return;
		}
		
		int id = request.readInt();
		Uri uri = Uri.withAppendedPath(EbooksProvider.CONTENT_URI,""+id);
		
		ContentValues values = new ContentValues();
		values.put("date_modify", new Date().getTime());
		
		int res = ctx.getContentResolver().update(uri, values, null, null);
		
		if(res > 0) { 		// success
			request.setTag(ResultCode.SUCCESS);
		} else {			// failed
			request.setTag(ResultCode.INVALID_ARGUMENT);
		}
	}

}
