/*
 * One MediaStore photo or video as PhotoBackup.scan finds it: taken is in milliseconds, modified in
 * MediaStore's seconds, and id, modified and size together key the backup's known items.
 */
package app.garmetra.gallery

import android.net.Uri

data class Media(val video: Boolean, val uri: Uri, val name: String, val mime: String, val taken: Long, val size: Long, val modified: Long, val id: Long)
