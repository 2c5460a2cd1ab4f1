// Stand-in for androidx.media2's UriMediaItem, which no registry here serves: the media's URI.
package androidx.media2.common

import android.net.Uri

class UriMediaItem private constructor(val uri: Uri) {
    class Builder(private val uri: Uri) {
        fun build() = UriMediaItem(uri)
    }
}
