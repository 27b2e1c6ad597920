package unnamed;

import android.provider.MediaStore;

public final class Episode {
	/** MediaStore's podcast flag column. */
	public static final String podcastColumn = MediaStore.Audio.AudioColumns.IS_PODCAST;
	/** The number of items in MediaCommands.updateAudioInfo's record. */
	public static final int audioInfoItemCount = 15;

	private Episode() {
	}
}
