package com.zenvavan.glocomgo.ui.sms

import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SmsActivity.addSelectedFileSize(
    selectedFileUri: Uri,
    copyPickedFileUri: Ref.ObjectRef<Uri?>,
    selectedFileName: Ref.ObjectRef<String?>,
) {
    // This matches addSelectedFile but skips compression. A failed copy still reaches
    // addPickedFile as a null uri.
    copyPickedFileUri.element = saveUriToLocalStorage(selectedFileUri)?.first
    withContext(Dispatchers.Main) {
        addPickedFile(
            copyPickedFileUri.element,
            selectedFileUri,
            selectedFileName.element
        )
    }
}
