package com.example.screenrecorder.stubs

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the system's documents provider, which Robolectric lacks: the folder tree that the
 * user grants (activeConfig.customStorageTreeUri). Documents are files under [folder]; a document's
 * id is its path below that folder, the root's id is [ROOT_ID].
 */
class FakeDocumentsProvider : DocumentsProvider() {
    val folder: File get() = File(requireNotNull(context).filesDir, "documents").apply { mkdirs() }

    private fun fileOf(documentId: String) =
        if (documentId == ROOT_ID) folder else File(folder, documentId.removePrefix("$ROOT_ID/"))

    override fun onCreate() = true

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(fileOf(parentDocumentId), displayName).createNewFile()
        return "$parentDocumentId/$displayName"
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    // Not called by the app: listing is the system picker's work.
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: emptyArray())
    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor = MatrixCursor(projection ?: emptyArray())
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: emptyArray())

    companion object {
        const val AUTHORITY = "com.example.screenrecorder.stubs.documents"
        const val ROOT_ID = "root"

        /** The tree's URI as the picker grants it. */
        val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)

        fun register(): FakeDocumentsProvider = Robolectric.buildContentProvider(FakeDocumentsProvider::class.java)
            .create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"
                writePermission = "android.permission.MANAGE_DOCUMENTS"
            }).get()
    }
}
