/*
 * Copies a picked file into local storage and runs ImageCompressor on the copy's uri and file
 * path. It then records the copied uri in the caller's ref and passes both uris and the name to
 * addPickedFile on the main thread.
 */
package com.zenvavan.glocomgo.ui.sms

import android.net.Uri
import com.zenvavan.glocomgo.utils.ImageCompressor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SmsActivity.addSelectedFile(
    selectedFileUri: Uri,
    copyPickedFileUri: Ref.ObjectRef<Uri?>,
    selectedFileName: Ref.ObjectRef<String?>,
) {
    val compressedPath = saveUriToLocalStorage(selectedFileUri)

    // A failed copy leaves this ref null.
    copyPickedFileUri.element = compressedPath?.first

    ImageCompressor.compress(
        baseContext, compressedPath?.first, compressedPath?.second?.absolutePath
    )

    // Only addPickedFile runs on Main, and it gets the copied uri alongside the original one.
    withContext(Dispatchers.Main) {
        addPickedFile(
            copyPickedFileUri.element,
            selectedFileUri,
            selectedFileName.element
        )
    }
}
