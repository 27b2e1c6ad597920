package unnamed;

import android.provider.BaseColumns;

public interface EbookColumns extends BaseColumns {
}
