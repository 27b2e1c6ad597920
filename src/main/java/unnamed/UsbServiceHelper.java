package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class UsbServiceHelper {
	public static volatile boolean running;
	public static SmsInjector monitor;
	public static SocketServer connection;
	private static UsbServiceHelper instance;
	
	static {
		running = false;
		monitor = null;
		connection = null;
		instance = null;
	}
	
	private UsbServiceHelper()
	{
	
	}
	
	public static UsbServiceHelper getInstance()
	{
		if(instance == null)
			instance = new UsbServiceHelper();
		return instance;
	}
	
	private static ArrayList fillStatus(SmsRecord record, ArrayList list) {
		if(list == null) {
			list = new ArrayList();
		} else {
			list.clear();
		}
		list.add(ByteUtils.intToBytes(1));
		list.add(ByteUtils.intToBytes(1));
	
		for(int i=0; i<1; i++) {
			list.add(ByteUtils.intToBytes(record.id));
			list.add(ByteUtils.stringToBytes(record.address));
			list.add(ByteUtils.stringToBytes(record.body));
			list.add(ByteUtils.intToBytes(record.type));
			list.add(ByteUtils.intToBytes(record.status));
			list.add(ByteUtils.intToBytes(record.threadId));
			list.add(ByteUtils.longToBytes(record.date));
			list.add(ByteUtils.longToBytes(record.dateSent));
			list.add(ByteUtils.intToBytes(record.read));
			list.add(ByteUtils.intToBytes(record.protocol));
		}
		
		return list;
	}
	
	
	public static void sendValue(int respType)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(16), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(8), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(respType), 0, rep, 16, 4);
		if(connection != null)
			connection.enqueue(rep);
		return ;
	}
	
	public static void sendTwoValues(int respType, int code)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[28];
		System.arraycopy(ByteUtils.intToBytes(24), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(7), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(respType), 0, rep, 16, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 20, 4);
		System.arraycopy(ByteUtils.intToBytes(code), 0, rep, 24, 4);
		if(connection != null)
			connection.enqueue(rep);
	}
	
	public static void sendThreeValues(int smsId, int type, int status)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[36];
		System.arraycopy(ByteUtils.intToBytes(32), 0, rep, 0, 4);
		byte[] fourBytes = ByteUtils.intToBytes(4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(9), 0, rep, 8, 4);
		System.arraycopy(fourBytes, 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(smsId), 0, rep, 16, 4);
		System.arraycopy(fourBytes, 0, rep, 20, 4);
		System.arraycopy(ByteUtils.intToBytes(type), 0, rep, 24, 4);
		System.arraycopy(fourBytes, 0, rep, 28, 4);
		System.arraycopy(ByteUtils.intToBytes(status), 0, rep, 32, 4);
		if(connection != null)
			connection.enqueue(rep);
	}
	
	public static void sendPackageEvent(int event,String packageName,boolean replacing, boolean dataRemoved)
	{
		if(connection == null)
			return ;
		byte[] str = ByteUtils.stringToBytes(packageName);
		byte rep[] = new byte[32+str.length];
		System.arraycopy(ByteUtils.intToBytes(28+str.length), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(6), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(event), 0, rep, 16, 4);
		int type = 0;
		if(replacing)
			type += 1;
		if(dataRemoved)
			type += 4;
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 20, 4);
		System.arraycopy(ByteUtils.intToBytes(type), 0, rep, 24, 4);
		System.arraycopy(ByteUtils.intToBytes(str.length), 0, rep, 28, 4);
		System.arraycopy(str, 0, rep, 32, str.length);
		
		if(connection != null)
			connection.enqueue(rep);
	}
	public static void start(Context context)
	{
		if(connection == null) {
			connection = new SocketServer();
			connection.setEnabled(true);
			connection.listen(12089);
			try {
				connection.start();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		
		if(monitor == null)
		{
			monitor = new SmsInjector(context);
			monitor.start();
		}
	}
	
	public static void sendStatus(SmsRecord record)
	{
		ArrayList list = new ArrayList();
		fillStatus(record, list);
		byte[] data = packMessages(list);
		list.clear();
		
		if(connection != null)
			connection.enqueue(data);
	}
	public static void sendFlag(boolean code)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(16), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(2), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(code?0:1), 0, rep, 16, 4);
		if(connection != null)
			connection.enqueue(rep);
	}
	
	private static byte[] packMessages(ArrayList list) {
		int totalLen = 0;
		for(int i=0; i<list.size(); i++) {
			byte[] data = (byte[])list.get(i);
			totalLen += data.length;
			totalLen += 4;
		}
		
		byte[] result = new byte[totalLen + 4];
		System.arraycopy(ByteUtils.intToBytes(totalLen), 0, result, 0, 4); //total data length.
		int startIndex = 4;
		
		for(int i=0; i<list.size(); i++) {
			byte[] data = (byte[])list.get(i);
			int len = data.length;
			System.arraycopy(ByteUtils.intToBytes(len), 0, result, startIndex, 4);
			startIndex += 4;
			System.arraycopy(data, 0, result, startIndex, len);
			startIndex += len;
		}
 		
		return result;
	}
	
	public static int getState()
	{
		if(connection == null)
			return 0;
		return connection.clientType;
	}

	public static void sendUsbChange(int code)
	{
		Log.d("cn.jalletro.service", "usb_change");
		if(connection == null)
			return ;
		byte rep[] = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(16), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(10), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(code), 0, rep, 16, 4);
		if(connection != null)
			connection.enqueue(rep);
		Log.d("cn.jalletro.service", "usb change send ");
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		return ;
	}
	
	public static void stop(Context context)
	{
		if (connection != null)
			connection.close();
		connection = null;
		
		if(monitor != null)
		{
			monitor.shutdown();
			monitor = null;
		}
	}
	
	public static void sendScreenState(int state)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(16), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(11), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(state), 0, rep, 16, 4);
		if(connection != null)
			connection.enqueue(rep);
	}
	
	public static void sendStorageState(int state)
	{
		if(connection == null)
			return ;
		byte rep[] = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(16), 0, rep, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(3), 0, rep, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(4), 0, rep, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(state), 0, rep, 16, 4);
		if(connection != null)
			connection.enqueue(rep);
	}
	
	public void startConnection(Context context, PacketReader request) 
	{
		if(connection == null) {
			connection = new SocketServer();
			connection.setEnabled(true);
			connection.listen(12089);
			running = true;
			try {
				connection.start();
			} catch (Throwable e) {				
				e.printStackTrace();
				running = false;
			}	
			
			if(!running)
			{
				connection.close();
				connection = null;
			}
				
		}
		else {
			if (connection != null)
				connection.clearQueue();
			running = true;
		}	

		if(connection != null && monitor == null) {
			monitor = new SmsInjector(context);
			monitor.start();
		}

		if(connection != null) {
			request.setTag(ResultCode.SUCCESS);
		} else { 
			running = false;
			request.setTag(ResultCode.ERROR);
		}
	}

	public void stopConnection(Context context, PacketReader request)
	{
		if (connection != null) 
			connection.stopClient();
		running = false;
		request.setTag(ResultCode.SUCCESS);
	}
}
