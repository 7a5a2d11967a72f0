// Part of the Fetch2 replacement (see Fetch): a part of a download; the replacement downloads in one part.
package com.tonyodev.fetch2core

class DownloadBlock(val blockPosition: Int, val downloadedBytes: Long)
