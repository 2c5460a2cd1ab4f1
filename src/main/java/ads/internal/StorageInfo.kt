/*
 * Reports the bytes available in the data directory as available blocks times block size.
 */
package ads.internal

import android.os.Environment
import android.os.StatFs

internal object StorageInfo {
  fun getFreeStorageBytes(): Long {
    val dataDir = Environment.getDataDirectory()
    val stats = StatFs(dataDir.path)
    return stats.availableBlocksLong * stats.blockSizeLong
  }
}
