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
    // addPickedFileFrom as a null uri.
    copyPickedFileUri.element = SmsActivity.copyUriToLocal(this, selectedFileUri)?.first
    withContext(Dispatchers.Main) {
        SmsActivity.addPickedFileFrom(
            this@addSelectedFileSize,
            copyPickedFileUri.element,
            selectedFileUri,
            selectedFileName.element
        )
    }
}
