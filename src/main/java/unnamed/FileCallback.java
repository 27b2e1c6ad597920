package unnamed;

/**
 * Callback type of Native.findFileCallback, which has no caller.
 */
public interface FileCallback {
}
