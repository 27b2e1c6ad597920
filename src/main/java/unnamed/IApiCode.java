package unnamed;

/**
 * Result codes that BookmarkManager and VideoLibrary set on a request. ResultCode implements it
 * and adds the rest.
 */
public interface IApiCode {
	int SUCCESS = 0;
	int INVALID_ARGUMENT = 4;
	int QUERY_FAILED = 7;
	int NOT_FOUND = 8;
	int FILE_NOT_FOUND = 9;
	int STORAGE_UNAVAILABLE = 10;
}
