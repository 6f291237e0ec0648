/*
 * Storage Access Framework helpers for external-storage document URIs. They build primary document
 * and root URIs, inspect a URI's last path segment, and take or release persistable permissions
 * only from API 30 on. They also find, create or replace DocumentFile entries under a parent, and
 * walk down a tree URI's path segments to a nested document. Most failures are caught, and the
 * helpers return null or fall back instead of throwing.
 */
package texture2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import texture2.ImageExtensionsKt.getDecodedName
import texture2.ImageExtensionsKt.hasExtension
import texture2.ImageExtensionsKt.resolveDocumentFile as getDocumentFile
import texture2.ImageExtensionsKt.resolveDocumentTreeFile
import java.io.File

object UriUtils {
    private fun getPathSegments(uri: Uri): List<String> {
        // Drops everything through the first colon and splits the rest on slashes, so
        // "primary:Android/data" gives [Android, data]. With no colon the result is one empty
        // string, and a null segment gives an empty list.
        return uri.lastPathSegment?.substringAfter(":", "")?.split("/") ?: emptyList()
    }

    @JvmStatic
    fun buildRootUri(path: String): Uri? {
        return try {
            // Only the last path component becomes the root id, so "/storage/emulated/0" gives
            // root "0". Any exception gives null.
            DocumentsContract.buildRootUri("com.android.externalstorage.documents", File(path).name)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getUriPath(uri: Uri, context: Context): String {
        // From API 19 this returns the resolved DocumentFile's name, or an empty string when
        // nothing resolves. Older versions decode the name from the URI instead.
        return if (Build.VERSION.SDK_INT >= 19) getDocumentFile(uri, context)?.name
            .orEmpty() else getDecodedName(uri)
    }

    @JvmStatic
    fun isAndroidDataOrObbUri(uri: Uri): Boolean {
        val pathSegments = getPathSegments(uri)
        // True only for exactly two segments, such as "primary:Android/obb". "Android/data/pkg"
        // has three segments and gives false.
        return pathSegments.size == 2 && pathSegments[0] == "Android" && (pathSegments[1] == "data" || pathSegments[1] == "obb")
    }

    @JvmStatic
    fun isPrimaryAndroidUri(uri: Uri): Boolean {
        val lastPathSegment = uri.lastPathSegment
        return uri.authority == "com.android.externalstorage.documents" && lastPathSegment != null && lastPathSegment.startsWith(
            "primary:Android"
        )
    }

    fun existsInExternalStorage(path: String): Boolean {
        return File(Environment.getExternalStorageDirectory(), path).exists()
    }

    @JvmStatic
    fun isTreeUriString(string: String): Boolean {
        return string.startsWith("content://com.android.externalstorage.documents/tree")
    }

    @JvmStatic
    fun releaseAllUriPermissions(context: Context) {
        // Below API 30 nothing is released. Each per-URI failure is logged and the loop goes on,
        // and the outer catch covers failure to read the persisted list.
        if (Build.VERSION.SDK_INT < 30) return
        val contentResolver = context.contentResolver
        try {
            for (uriPermission in contentResolver.persistedUriPermissions) {
                try {
                    contentResolver.releasePersistableUriPermission(
                        uriPermission.uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (e: Throwable) {
                    Logger.logException(e)
                }
            }
        } catch (e: Throwable) {
            Logger.logException(e)
        }
    }

    @JvmStatic
    fun releaseUriPermissions(uris: List<Uri>, context: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val contentResolver = context.contentResolver
        for (uri in uris) {
            try {
                contentResolver.releasePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Throwable) {
                Logger.logException(e)
            }
        }
    }

    @JvmStatic
    fun persistUriPermission(uri: Uri, context: Context, canWrite: Boolean) {
        // Requests read access, adding write only when canWrite is set. Below API 30 this does
        // nothing.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    if (canWrite) Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION else Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Throwable) {
                Logger.logException(e)
            }
        }
    }

    @JvmStatic
    fun buildPrimaryDocumentUri(path: String): Uri {
        // The path goes after "primary:" as the document id, so "Download/a.txt" becomes
        // "primary:Download/a.txt".
        return DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:$path"
        )
    }

    @JvmStatic
    fun canWriteWithExtension(uri: Uri, extension: String, context: Context): Boolean {
        // Below API 30 any extension is accepted without a check.
        return if (Build.VERSION.SDK_INT >= 30) hasExtension(uri, extension, context) else true
    }

    @JvmStatic
    fun createFileWithMimeType(
        parentFile: DocumentFile,
        mimeType: String,
        displayName: String
    ): DocumentFile? {
        try {
            // An existing entry named displayName plus the MIME type's mapped extension is deleted
            // first, so the new file can take that name. Lookup or delete errors are printed, and
            // creation still goes ahead.
            val extensionFromMimeType =
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            val findFile = parentFile.findFile(
                if (extensionFromMimeType == null) displayName else "${displayName}.${extensionFromMimeType}"
            )
            if (findFile != null) findFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return parentFile.createFile(mimeType, displayName)
    }

    @JvmStatic
    fun findOrCreateFolder(parentFile: DocumentFile, displayName: String): DocumentFile? {
        return try {
            var findFile = parentFile.findFile(displayName)
            if (findFile != null) {
                // A same-named entry that is not a directory is deleted and replaced by a new
                // directory, while an existing directory is returned as it is. On any exception,
                // creation is tried once more.
                if (!findFile.isDirectory) {
                    findFile.delete()
                    findFile = parentFile.createDirectory(displayName)
                }
            } else {
                findFile = parentFile.createDirectory(displayName)
            }
            findFile
        } catch (e: Exception) {
            parentFile.createDirectory(displayName)
        }
    }

    @JvmStatic
    fun findDocumentFile(context: Context, uri: Uri): DocumentFile? {
        var fromUri: DocumentFile? = DocumentFile.fromTreeUri(context, uri)
        val pathSegments = getPathSegments(uri)
        if (fromUri != null && pathSegments.isNotEmpty()) {
            // Walking starts just after the segment that matches the tree root's name. For
            // segments [Android, data, pkg] with root "data", the walk descends into "pkg". If the
            // root's name is missing or is the last segment, the result is null.
            val indexOf: Int = pathSegments.indexOf(fromUri.name)
            if (!(indexOf == -1 || indexOf + 1 > pathSegments.size - 1)) {
                // Walk down from the tree root through the remaining path segments
                for (i in indexOf + 1 until pathSegments.size) {
                    if (fromUri != null) {
                        val listFiles = fromUri.listFiles()
                        if (listFiles != null) {
                            fromUri =
                                listFiles.firstOrNull { documentFile -> documentFile.name == pathSegments[i] }
                            if (fromUri != null) continue
                        }
                    }
                    // A missing child or an unlistable folder sets the result to null. Later
                    // iterations then skip, so the walk ends with null.
                    fromUri = null
                }
                return fromUri
            }
        }
        return null
    }

    @JvmStatic
    fun resolveDocumentFile(uri: Uri, context: Context): DocumentFile? {
        return resolveDocumentTreeFile(uri, context)
    }

    @JvmStatic
    fun trimToAndroidPath(path: String): String {
        // Keeps the text from the first "Android" on, so "primary:Android/data" becomes
        // "Android/data". A path without it comes back unchanged.
        return if (!path.contains("Android")) path else path.substring(path.indexOf("Android"))
    }

    fun getInitialTreeUri(context: Context): Uri? {
        // Reads the initial URI from the primary volume's open-tree intent. Any Throwable,
        // including one from a platform that lacks these calls, gives null.
        return try {
            ((context.getSystemService(Context.STORAGE_SERVICE) as StorageManager).primaryStorageVolume.createOpenDocumentTreeIntent()).getParcelableExtra<Uri>(
                DocumentsContract.EXTRA_INITIAL_URI
            )
        } catch (e: Throwable) {
            null
        }
    }
}
