package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed request: the command tag and its argument chunks, read in order. The handler sets
 * the result code and the reply items on it.
 */
public class PacketReader {
	private final byte[] tag;
	private final ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	private int position = 0;
	private int resultCode = ResultCode.SUCCESS;
	private ArrayList items = null;

	/**
	 * @param body the request after its total length: chunks, each an int length and its bytes;
	 *             the first chunk is the command tag
	 */
	public PacketReader(byte[] body) {
		int index = 0;
		while (index + 4 <= body.length) {
			int length = ByteUtils.readIntAt(body, index);
			index += 4;
			if (length < 0 || index + length > body.length) {
				throw new IllegalArgumentException("chunk past the end of the request");
			}
			byte[] chunk = new byte[length];
			System.arraycopy(body, index, chunk, 0, length);
			chunks.add(chunk);
			index += length;
		}
		tag = chunks.isEmpty() ? ByteUtils.EMPTY_BYTES : chunks.remove(0);
	}

	public byte[] getTagBytes() {
		return tag;
	}

	/** The number of argument chunks, read or not. */
	public int getCount() {
		return chunks.size();
	}

	private byte[] next() {
		return position < chunks.size() ? chunks.get(position++) : null;
	}

	public int readInt() {
		byte[] chunk = next();
		return chunk == null || chunk.length < 4 ? 0 : ByteUtils.readInt(chunk);
	}

	public String readString() {
		byte[] chunk = next();
		return chunk == null || chunk.length == 0 ? null : ByteUtils.decodeUnicodeString(chunk, 0, chunk.length);
	}

	/** The raw chunk, or null for the empty marker. */
	public byte[] readBytes() {
		byte[] chunk = next();
		return chunk == null || java.util.Arrays.equals(chunk, ByteUtils.int32Bytes) ? null : chunk;
	}

	public void skip() {
		next();
	}

	public void setTag(int code) {
		resultCode = code;
	}

	public int getTag() {
		return resultCode;
	}

	/** The reply items, or null for none. */
	public void setItems(List items) {
		this.items = items == null ? null : new ArrayList(items);
	}

	public ArrayList getItems() {
		return items;
	}
}
