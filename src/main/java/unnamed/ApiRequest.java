package unnamed;

/**
 * PacketReader under the name that ContactsManager, VideoLibrary and BookmarkManager use.
 */
public class ApiRequest extends PacketReader {
	public ApiRequest(byte[] body) {
		super(body);
	}
}
