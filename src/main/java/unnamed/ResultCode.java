package unnamed;

import android.os.Build;

/**
 * Every result code a handler may set. SUCCESS is 0 and every other code is distinct; the
 * lower-case names equal their upper-case twins.
 */
public final class ResultCode implements IApiCode {
	public static final int ERROR = 1;
	public static final int FAILED = 2;
	public static final int FAILURE = 3;
	public static final int INVALID_PARAMETER = 5;
	public static final int BAD_REQUEST = 6;
	public static final int UNSUPPORTED = 11;

	public static final int success = SUCCESS;
	public static final int failed = FAILED;
	public static final int queryFailed = QUERY_FAILED;
	public static final int notFound = NOT_FOUND;
	public static final int fileNotFound = FILE_NOT_FOUND;
	public static final int storageUnavailable = STORAGE_UNAVAILABLE;
	public static final int unsupported = UNSUPPORTED;

	public static final int apiLevel = Build.VERSION.SDK_INT;
	public static final String[] idProjection = {"_id"};

	private ResultCode() {
	}
}
