/*
 * Downloads one MMS attachment, identified by the slide UID in the input data, from the server
 * into a local file, and records the result in the Room slide table. doWork loads the slide and
 * decides from its stored fields whether to skip, fail or download. For a download it marks the
 * slide transferring, streams the HTTP body to disk while reporting percentage progress to
 * SmsUploadDownloadManager, then stores the FileProvider URI, MIME type, display name and size.
 * Most failure paths go through notifyAndDeleteFile, which reports the failure and removes the
 * partial file. onStopped does the same for a stopped worker whose slide has no local path yet.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.network.ApiClient
import com.zenvavan.glocomgo.roomdb.MessageAttachment
import com.zenvavan.glocomgo.ui.chat.CallManager
import com.zenvavan.glocomgo.ui.sms.SmsUploadDownloadManager
import com.zenvavan.glocomgo.utils.UriUtils
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.Source
import okio.Okio

/**
 * [Worker] instance used for downloading of MMS
 */
class SmsDownloadWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * Rebuilds the download path from the attachment's file name and transferState exactly as
     * doWork did, so the file it deletes is the one the download wrote. Without fileInfo, only the
     * failure is reported.
     */
    private fun notifyAndDeleteFile(mmsAttachment: MessageAttachment, description: String) {
        // notify about the failed download and remove the local file
        SmsUploadDownloadManager.instance
            .onMmsDownloadFailed(mmsAttachment.transferState.toString(), description)

        val fileInfo = mmsAttachment.fileInfo ?: return

        val filePath = UriUtils.getMmsFilePath(
            App.getInstance(), buildFileName(fileInfo.name!!, mmsAttachment.transferState)
        )
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun scanMediaFile(file: File) {
        val uri: Uri = Uri.fromFile(file)
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        App.getInstance().sendBroadcast(scanFileIntent)
    }

    override fun onStopped() {
        super.onStopped()
        val data: Data? = inputData
        // update message / work state.
        val sourceSlideUid: String? = data?.getString("KEY_MMS_SLIDE_UID")
        if (sourceSlideUid != null) {
            val mmsAttachment: MessageAttachment? =
                App.roomDb.getMmsSlideDao().getSlide(sourceSlideUid)

            // Cleanup runs only when the slide has no local file path yet and its fileSize is not
            // 3. A slide that already has a path keeps its file.
            if (mmsAttachment != null &&
                mmsAttachment.fileSize != 3 &&
                TextUtils.isEmpty(mmsAttachment.localFilePath)
            ) {
                notifyAndDeleteFile(
                    mmsAttachment,
                    "Worker stopped!"
                )
            }
        }
    }

    override fun doWork(): Result {
        val data: Data? = inputData
        if (data != null) {
            val message = data.getString("KEY_MMS_SLIDE_UID")
            val sourceSlideUid: String? = message
            if (sourceSlideUid == null) {
                // some error should occur for this.
                return Result.failure()
            }
            val mmsAttachment: MessageAttachment? = App.roomDb.getMmsSlideDao()
                    .getSlide(sourceSlideUid)

            when {
                mmsAttachment != null -> {
                    return when {
                        // A slide whose fileSize is 2 is reported as success without downloading
                        // anything.
                        mmsAttachment.fileSize == 2 ->
                            Result.success()

                        // A direction of 1 ends in failure: the failure is reported and any local
                        // file is removed.
                        mmsAttachment.direction == 1 -> {
                            notifyAndDeleteFile(
                                mmsAttachment,
                                "File deleted!"
                            )
                            Result.failure()
                        }

                        mmsAttachment.messageType == 2 && mmsAttachment.content.isNotEmpty() -> {
                            val fileInfo = mmsAttachment.fileInfo

                            // A missing fileInfo or a size of 0 stops the work before any network
                            // call.
                            if (fileInfo == null || fileInfo.size == 0) {
                                notifyAndDeleteFile(
                                    mmsAttachment,
                                    "Bad file provided"
                                )
                                return Result.failure()
                            }

                            // prepare request for download
                            val url = ApiClient.getInstance().getFileUrl(fileInfo.id)
                            val httpClient: OkHttpClient = ApiClient.getInstance().httpClient
                            val requestBuilder: Request.Builder = Request.Builder().url(url)

                            val request: Request = requestBuilder.build()
                            var sink: BufferedSink? = null
                            var httpResponse: Response? = null
                            try {
                                // prepare destination file
                                val file = File(
                                    UriUtils.getMmsFilePath(
                                        App.getInstance(), buildFileName(
                                            fileInfo.name!!, mmsAttachment.transferState
                                        )
                                    )
                                )

                                // The slide is marked transferring before the request, using the
                                // UID parsed as an Int. A UID that is not numeric throws here and
                                // lands in the catch below.
                                App.roomDb.getMmsSlideDao().setTransferring(sourceSlideUid.toInt())

                                // get response and prepare source and destination
                                val response: Response = httpClient.newCall(request).execute()
                                httpResponse = response

                                // A non-successful response returns failure without
                                // notifyAndDeleteFile, although the finally block still closes the
                                // response. A 410 status also marks the slide deleted by its
                                // transferState.
                                if (!response.isSuccessful) {

                                    if (response.code() == 410) {
                                        App.roomDb.getMmsSlideDao()
                                            .markDeleted(mmsAttachment.transferState)
                                    }

                                    // something went wrong with request
                                    return Result.failure()
                                }

                                val body: ResponseBody? = response.body()
                                val contentLength: Long? = body?.contentLength()
                                val source: Source? = body?.source()
                                sink = Okio.buffer(Okio.sink(file))

                                // begin streaming file from source to destinations and
                                // handle storage of file
                                val buffer = sink.buffer()
                                var totalRead: Long = 0
                                var read: Long = 0
                                // Each pass reads up to 8192 bytes into the sink's buffer, until
                                // the source returns -1 at end of stream. emitCompleteSegments
                                // then writes full segments to the file, so the buffer does not
                                // grow with the download.
                                while (source!!.read(buffer, 8192).also { read = it } != -1L) {
                                    // Throwing here instead of returning sends the abort through
                                    // the catch and finally blocks, which close the sink and the
                                    // response. The failure notification after them is then
                                    // skipped because isStopped is true, which leaves cleanup to
                                    // onStopped.
                                    if (isStopped) {
                                        // abort the download once the worker is stopped
                                        throw Exception("Download aborted")
                                    }
                                    sink.emitCompleteSegments()
                                    totalRead += read
                                    val progress: Long = 100 * totalRead

                                    // Example: with contentLength 8192 and totalRead 4096,
                                    // progress is 409600 and the percentage is 50. An unknown
                                    // length (-1) or a length of 0 reports 0 throughout and avoids
                                    // dividing by zero.
                                    val percentage = if (contentLength != null && contentLength > 0)
                                        (progress / contentLength).toInt() else 0
                                    SmsUploadDownloadManager.instance
                                        .setProgress(
                                            mmsAttachment.transferState.toString(), percentage
                                        )
                                }

                                sink.flush()
                                sink.close()
                                source.close()

                                // update file info and insert new information
                                val fileUri: Uri = FileProvider.getUriForFile(
                                    App.getInstance(),
                                    App.getInstance().packageName + ".provider", file
                                )
                                val mimeType =
                                    App.getInstance().contentResolver.getType(fileUri)
                                val fileName = UriUtils.getDisplayName(
                                    App.getInstance().contentResolver, fileUri
                                )

                                val actualFileSize =
                                    UriUtils.getFileSize(App.getInstance().contentResolver, fileUri)

                                // save the downloaded file uri for the attachment
                                App.roomDb.getMmsSlideDao().updateFileInfo(
                                    mmsAttachment.transferState,
                                    fileUri.toString(),
                                    mimeType!!,
                                    fileName,
                                    actualFileSize
                                )

                                // scan file for immediate view
                                scanMediaFile(file)
                                return Result.success()
                            } catch (e: Exception) {
                                // Any exception ends up here, including the abort above and a null
                                // body or MIME type. It then falls through to the failure
                                // notification below.
                                e.printStackTrace()
                            } finally {
                                // close files, streams, and other resources
                                if (sink != null && sink.isOpen) {
                                    try {
                                        sink.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                                httpResponse?.close()
                            }
                            if (!isStopped) {
                                // download failed post notification
                                notifyAndDeleteFile(
                                    mmsAttachment,
                                    "Download failed"
                                )
                            }
                            return Result.failure()
                        }
                        else -> {
                            // Every other slide, such as one whose messageType is not 2 or whose
                            // content is empty, is reported as an empty body.
                            notifyAndDeleteFile(
                                mmsAttachment,
                                "Empty body!"
                            )
                            Result.failure()
                        }
                    }
                }
                else -> {
                    // A UID with no matching slide fails without any notification or file cleanup.
                    return Result.failure()
                }
            }
        } else {
            return Result.failure()
        }
    }

    /**
     * Builds the local file name from FILE_NAME_PREFIX, then mmsIdLocal, an underscore and the
     * cleaned name. It removes every character that is not a letter, digit, underscore or dot, and
     * keeps only the last 64 characters, so the extension stays at the end. Example: "my photo
     * (1).jpg" with mmsIdLocal 7 becomes FILE_NAME_PREFIX + "7_myphoto1.jpg".
     */
    fun buildFileName(uploadResponseName: String, mmsIdLocal: Int): String {
        val keepOnly = "[^\\w\\.]"
        val trimmedName = uploadResponseName.replace(Regex(keepOnly), "")
        // keep at most the last 64 characters of the name
        val sourceName = if (trimmedName.length > 64) {
            trimmedName.substring(trimmedName.length - 64)
        } else {
            trimmedName
        }
        return CallManager.FILE_NAME_PREFIX + mmsIdLocal + "_" + sourceName
    }
}
