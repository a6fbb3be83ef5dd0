/*
 * Finds e-book, text, RTF and PDF files through the MediaStore files table and collects them into
 * a list supplied by the caller. getAllDocumentFiles starts getLocalData on a background
 * coroutine. That method builds a LIKE filter on the path column and walks the cursor. For each
 * non-empty row whose path passes isSelectedFiles, it appends a ModelFile. isSelectedFiles stores
 * the row's category in the shared fileType field, which the loop reads straight after, so the two
 * steps must stay paired for each row. The caller gets results only through
 * onDataLoaderListener.onComplete, not from the public method.
 */
package com.midenor.apps.ebookreader.utility

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.midenor.apps.ebookreader.model.ModelFile
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * documentList must be non-null when loading runs, because rows are added with !!. It is appended
 * to and not cleared here, so a second load adds the same files again.
 */
class DocumentUtility(
    private var context: Context?,
    private var documentList: ArrayList<ModelFile>?,
    private var onDataLoaderListener: OnDataLoaderListener?
) {

    /**
     * Holds the category of the last path that isSelectedFiles accepted. It starts at 0 and has
     * meaning only right after that call returns true.
     */
    private var fileType: Int? = 0

    /**
     * Returns at once. GlobalScope.async runs on the default dispatcher, so onComplete is called
     * off the main thread.
     */
    fun getAllDocumentFiles() {
        GlobalScope.async {
            getLocalData()
        }
    }

    @SuppressLint("Range")
    private fun getLocalData(): ArrayList<ModelFile> {

        var cursor: Cursor? = null;
        try {
            try {
                val allFiles =
                    MediaStore.Files.getContentUri("external")
                // With no DESC, rows come back with the oldest modification first, and the list
                // keeps that order.
                val sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED
                val dataColumn: String =
                    MediaStore.Files.FileColumns.DATA
                val selection = StringBuilder()
                val fileTypes = arrayOf(
                    MainConstant.FILE_TYPE_EPUB,
                    MainConstant.FILE_TYPE_MOBI,
                    MainConstant.FILE_TYPE_FB2,
                    MainConstant.FILE_TYPE_DJVU,
                    MainConstant.FILE_TYPE_AZW3,
                    MainConstant.FILE_TYPE_PDF,
                    MainConstant.FILE_TYPE_OEB,
                    MainConstant.FILE_TYPE_PRC,
                    MainConstant.FILE_TYPE_TXT,
                    MainConstant.FILE_TYPE_RTF,
                    MainConstant.FILE_TYPE_CBR,
                    MainConstant.FILE_TYPE_CBZ
                )
                // Build "_data LIKE '%.ext' OR ..." for every supported extension
                for (fileExtension in fileTypes) {
                    // Index 11 is the last extension, CBZ, and it is the only one written without
                    // a trailing OR. An extension added after it would need this index changed to
                    // keep the clause valid.
                    if (fileExtension == fileTypes[11])
                        selection.append(dataColumn + " LIKE '%." + fileExtension + "'")
                    else
                        selection.append(dataColumn + " LIKE '%." + fileExtension + "' OR ")
                }
                Utility.logCatMsg("fileUri $allFiles")
                cursor = context?.contentResolver?.query(
                    allFiles,  // Uri
                    null,  // Projection
                    selection.toString(),  // Selection
                    null,
                    sortOrder // Sort order.
                )

                if (cursor != null) {
                    Utility.logCatMsg("c " + cursor.count)

                    while (cursor.moveToNext()) {
                        var path = ""

                        // The path column is preferred. The display-name check only decides
                        // whether to fall back to turning the row's content Uri into a path.
                        if (cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA) != -1) {
                            path =
                                cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                        } else if (cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME) != -1) {
                            // The row's own Uri, not the whole collection's.
                            path =
                                UriUtils.getPathByUri(context, ContentUris.withAppendedId(allFiles, cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))))
                        }
                        // If the SIZE or DATE_MODIFIED column is missing, getColumnIndex returns
                        // -1 and getLong throws. That ends the loop through the Exception handler
                        // below.
                        val size =
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE))
                        val lastUpdated =
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
                        val displaySize = UriUtils.getFileSize(size)
                        // DATE_MODIFIED is in seconds, so it is scaled to milliseconds: 1000
                        // becomes 1,000,000.
                        val lastUpdatedText =
                            UriUtils.getFormatFileDate(lastUpdated * 1000)
                        // The size check runs first, so fileType is only updated for
                        // non-empty files. isSelectedFiles must run before ModelFile is built,
                        // because it sets fileType.
                        if (size > 0.0 && isSelectedFiles(path)) {
                            // Takes the text after the last slash, so /sdcard/Books/a.epub gives
                            // a.epub. With no slash, lastIndexOf returns -1, the start index
                            // becomes 0 and the whole path is kept.
                            val fileName = path.substring(path.lastIndexOf("/") + 1, path.length)

                            val fileSrc: Uri = Uri.fromFile(File(path))
                            documentList!!.add(
                                ModelFile(
                                    fileName,
                                    path,
                                    fileSrc,
                                    fileType!!
                                )
                            )
                        }
                    }

                } else {

                    Utility.logCatMsg("cursor is null")
                }

                // Called even when the cursor is null.
                onDataLoaderListener?.onComplete(documentList)

            } catch (e: Exception) {
                Utility.logCatMsg("Exception ::  " + e.message);
                e.printStackTrace();
                // The caller still gets the rows read so far, so its loading state ends.
                onDataLoaderListener?.onComplete(documentList)
            }
        } catch (e: Throwable) {

        } finally {
            // Runs on every path, including after the catch block has already called the listener.
            cursor?.close();
        }
        return documentList!!
    }

    /**
     * Only the path is lowercased, so upper-case extensions match only if the constants are
     * lower-case. Branches are tested in order, and the first match sets fileType, so a path
     * ending in any ebook extension is never tested against txt, rtf or pdf.
     */
    private fun isSelectedFiles(path: String): Boolean {
        return if (path.lowercase().endsWith(MainConstant.FILE_TYPE_EPUB)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_AZW3)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_DJVU)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_FB2)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_OEB)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_PRC)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_CBR)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_CBZ)
            || path.lowercase().endsWith(MainConstant.FILE_TYPE_MOBI)
        ) {
            fileType = MainConstant.FileTypeEbook
            true
        } else if (path.lowercase().endsWith(MainConstant.FILE_TYPE_TXT)) {
            fileType = MainConstant.FileTypeTxt
            true
        } else if (path.lowercase().endsWith(MainConstant.FILE_TYPE_RTF)) {
            fileType = MainConstant.FileTypeRtf
            true
        } else if (path.lowercase().endsWith(MainConstant.FILE_TYPE_PDF)) {
            fileType = MainConstant.FileTypePDF
            true
        } else false
    }

}
