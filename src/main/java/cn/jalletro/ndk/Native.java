/*
 * Declares the JNI bridge to the native library ndkmolo: recursive file search in several forms, a
 * listening socket whose int descriptor is passed back to the receive and close calls, a
 * process-id listing and a raw file read. All calls are instance methods, so callers need a Native
 * object; the library loads when the class is first initialized.
 */
package cn.jalletro.ndk;

import unnamed.FileCallback;

public final class Native {
	static {
		// If libndkmolo.so cannot be found, this throws UnsatisfiedLinkError during class
		// initialization, and every later use of Native fails.
		System.loadLibrary("ndkmolo");
	}
	/**
	 * These match the standard IP protocol numbers, e.g. TCP is 6 and UDP is 17.
	 */
	public static final int IPPROTO_IP = 0;
	public static final int IPPROTO_ICMP = 1;
	public static final int IPPROTO_IGMP = 2;
	public static final int IPPROTO_IPIP = 4;
	public static final int IPPROTO_EGP = 8;
	public static final int IPPROTO_PUP = 12;
	public static final int IPPROTO_UDP = 17;
	public static final int IPPROTO_IDP = 22;
	public static final int IPPROTO_TCP = 6;
	public static final int IPPROTO_DCCP = 33;
	public static final int IPPROTO_IPV6 = 41;
	public static final int IPPROTO_RSVP = 46;
	public static final int IPPROTO_GRE = 47;
	public static final int IPPROTO_ESP = 50;
	public static final int IPPROTO_AH = 51;
	public static final int IPPROTO_COMP = 108;
	public static final int IPPROTO_PIM = 103;
	public static final int IPPROTO_RAW = 255;
	public static final int IPPROTO_SCTP = 132;
	public static final int START_WITH = 0;
	public static final int CONTAIN_WITH = 1;
	public static final int ENDWITH = 2;
	public static final int ENQUALS = 3;
	
	public native void findFileCallback(FileCallback callback, String startFolder, String toFind, String includingFolders, String excludeFolders, int flag);
	public native NativeFileObject[] findFileList(String startFolder, String toFind, int flag);
	public native String[] findFiles(String startFolder, String toFind, int flag);
	public native String[] findMutiFiles(String startFolder, String[] toFind, int flag);
	
	public native int createListenSocket();
	public native int recvFromSocket(int fd);
	public native void closeListenSocket(int fd);
	public native int[] getAllPID();
	
	public native byte[] readLinuxFile(String fileName);
}
