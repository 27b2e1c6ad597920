package unnamed;

/**
 * One row of the SMS provider, as UsbServiceHelper.sendStatus pushes it.
 */
public class SmsRecord {
	public int id;
	public String address;
	public String body;
	public int type;
	public int status;
	public int threadId;
	public long date;
	public long dateSent;
	public int read;
	public int protocol;
}
