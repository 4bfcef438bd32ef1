package com.zenvavan.glocomgo.ui.settings.feedbackform

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvavan.glocomgo.network.ApiProvider
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.service.NotificationHelper
import com.zenvavan.glocomgo.ui.settings.SettingsActivity
import com.zenvavan.glocomgo.utils.ImageCompressor
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.UriUtils
import com.zenvavan.glocomgo.utils.keystore.CredentialStore
import com.zenvavan.glocomgo.utils.video.VideoCompressor
import com.telcoswitch.callswitchcommunicator6.R
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Response
import java.io.File
import java.io.InputStream
import java.net.URI

class UploadAdvancedFeedbackWorker(private val context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {

    companion object {
        private const val TAG = "UploadAdvancedFeedbackWorker"
    }

    private var activeCall: Call<ResponseBody>? = null

    private val openStreams = ArrayList<InputStream>()

    private fun getCompressedDir(): String {
        return "${applicationContext.filesDir}/compressed"
    }

    /**
     * Resolve the target file path for a single image attachment
     * and create the output directory if needed.
     *
     * @param fileName original file name (with extension).
     * @return absolute path of the target file, or null if directory creation failed.
     */
    private fun resolveCompressedPath(fileName: String): String? {
        val name = replaceExtension(fileName) ?: return null
        val dir = File("${context.filesDir}/compressed")
        if (!dir.exists()) dir.mkdirs()
        if (!dir.exists()) return null
        return File(dir, name).absolutePath
    }

    /**
     * Compress an image attachment, validate the output, and return it.
     *
     * @param image URI of the source image, or null to skip.
     * @return compressed [File], or null if skipped / failed.
     */
    private fun compressImageAttachment(image: String?): File? {
        image ?: return null
        // File(URI) accepts only file: URIs; any other scheme throws, and doWork catches that as a
        // failure.
        val imageFile = File(URI(image))
        if (!imageFile.exists()) return null
        // Returns null when the name has no extension or the output directory cannot be created.
        val compressedFileName = resolveCompressedPath(imageFile.name) ?: return null
        if (compressedFileName.isEmpty()) return null
        if (!ImageCompressor.compress(Uri.parse(image), compressedFileName, context)) return null
        val compressedFile = File(compressedFileName)
        if (!compressedFile.exists()) return null
        return compressedFile
    }

    /**
     * Compress a video to a `.mp4` file, validate the output, and return it.
     *
     * @param video URI of the source video, or null to skip.
     * @return compressed [File], or null if skipped / failed.
     */
    private fun compressVideoAttachment(video: String?): File? {
        video ?: return null
        val videoFile = File(URI(video))
        if (!videoFile.exists()) return null

        val compressedFilesDir = getCompressedDir()
        val compressedFileName = prepareOutputName(videoFile.name, compressedFilesDir)

        // Compression errors are swallowed here, so a bad video drops only that attachment while
        // the images are still sent.
        try {
            val compressed = VideoCompressor.getInstance(applicationContext)
                .compress(Uri.parse(video), compressedFilesDir, compressedFileName, this)
            if (!compressed) return null
        } catch (ex: Exception) {
            Logger.log(TAG, "There was a problem while trying to compress video")
            ex.printStackTrace()
            return null
        }

        val compressedFile = File("$compressedFilesDir/$compressedFileName")
        if (!compressedFile.exists()) return null
        return compressedFile
    }

    /**
     * Compute the output file name (.mp4) and ensure the target directory exists.
     *
     * @param originalName original file name (with extension).
     * @param targetDir absolute path of the output directory.
     * @return the output file name, or null if the directory could not be created.
     */
    private fun prepareOutputName(originalName: String, targetDir: String): String? {
        val name = getCompressedFileName(originalName)
        val dir = File(targetDir)
        if (!dir.exists()) dir.mkdir()
        if (!dir.exists()) return null
        return name
    }

    private fun createForegroundInfo(progress: String): ForegroundInfo {
        val title = context.getString(R.string.uploading_feedback)
        val cancel = context.getString(R.string.cancel)

        // Tapping this action cancels the work by its id, which leads to onStopped.
        val intent = WorkManager.getInstance(applicationContext)
                .createCancelPendingIntent(id)

        val feedbackIntent = SettingsActivity.createFeedbackIntent(context)

        // Using the current time as the request code gives each notification its own
        // PendingIntent.
        val feedBackIntent = PendingIntent.getActivity(context,
                System.currentTimeMillis().toInt(),
                feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(applicationContext, "com.example.appCH_UPLOAD_FEEDBACK")
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(progress)
                .setSmallIcon(R.drawable.ic_app)
                .setOngoing(true)
                // Add the cancel action to the notification which can
                // be used to cancel the worker
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .setContentIntent(feedBackIntent)
                .build()

        // 100 is the notification id, so each call replaces the same foreground notification.
        return ForegroundInfo(100, notification)
    }


    /**
     * Convert a list of files into multipart body parts for upload.
     *
     * @param files files to send.
     * @return array of [MultipartBody.Part], null where a file could not be opened.
     */
    private fun buildMultipartParts(files: ArrayList<File>): Array<MultipartBody.Part?> {
        // The array has one slot per file. A slot stays null when its file cannot be opened, so
        // positions still match the files list.
        val parts = arrayOfNulls<MultipartBody.Part>(files.size)
        for (i in files.indices) {
            // The file must lie under a path exposed by the package's ".provider" FileProvider;
            // otherwise getUriForFile throws IllegalArgumentException.
            val imageURI = FileProvider.getUriForFile(applicationContext,
                    applicationContext.packageName + ".provider", files[i])
            val inputStream = applicationContext.contentResolver.openInputStream(imageURI)
            if (inputStream != null) {
                openStreams.add(inputStream)
                val fileWorkRequestBody = FileWorkRequestBody(this, inputStream)
                parts[i] = MultipartBody.Part.createFormData("files", files[i].name, fileWorkRequestBody)
            }
        }
        return parts
    }

    /**
     *  Delete temp files (attachments).
     */
    private fun deleteFiles(files: ArrayList<File>) {
        // A failed delete is ignored and leaves the file in place.
        for (file in files) {
            if (file.exists()) {
                val fileName: String = file.name
                if (file.delete()) {
                    Logger.log(TAG, "File: $fileName deleted")
                }
            }
        }
    }

    /**
     * Build the feedback request and execute the call synchronously.
     * Shows success or failure notification based on the response.
     *
     * @param filesList attachment files.
     * @param jsonBody serialized feedback JSON.
     */
    private fun submitFeedback(filesList: ArrayList<File>, jsonBody: String) {
        Logger.log(TAG, "submitFeedback")
        val jsonRequestBody = RequestBody.create(MultipartBody.FORM, jsonBody)
        val formDataParts = buildMultipartParts(filesList)

        val email = CredentialStore.UserEmailProvider.getEmail()
        // NO_WRAP keeps the encoded email on one line with no trailing newline.
        val encodedEmail = Base64.encodeToString(email.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val call = ApiProvider.getFeedbackFormApi().sendFeedback(encodedEmail,
                jsonRequestBody, formDataParts)

        // Kept so onStopped can cancel the request while it is in flight.
        activeCall = call
        // This blocks the worker thread. A null call produces neither the success nor the failure
        // notification.
        val response: Response<ResponseBody>? = call?.execute()
        if (response != null) {
            if (response.isSuccessful){
                Logger.log(TAG, "onResult(): successful")
                val title = context.getString(R.string.success)
                NotificationHelper.getInstance(context).showFeedbackNotification(title)

                // The saved feedback is cleared only after a successful response, so a failed
                // upload leaves it stored.
                App.roomDb.getFeedbackDao().deleteAll()
                EventBus.getDefault().post(PwEvents.ClearFeedbackFields())
            } else {
                val title = context.getString(R.string.failed)
                NotificationHelper.getInstance(context).showFeedbackNotification(title)
                Logger.log(TAG, "onResult(): unsuccessful")
            }
        }
    }

    /**
     * Prepare valid attachments (images + video).
     *
     * @param advanceFeedback saved feedback.
     * @return list of prepared files (empty when none).
     */
    private fun collectAttachments(advanceFeedback: AdvanceFeedback): ArrayList<File> {
        if (advanceFeedback.fileImage1 == null &&
                advanceFeedback.fileImage2 == null &&
                advanceFeedback.fileImage3 == null &&
                advanceFeedback.fileVideo == null) {
            return ArrayList()
        }
        val list = ArrayList<File>()
        // Images 1 to 3 are added first, then the video. Attachments that fail are skipped, so the
        // list can be shorter than the number of fields set.
        compressImageAttachment(advanceFeedback.fileImage1)?.let { list.add(it) }
        compressImageAttachment(advanceFeedback.fileImage2)?.let { list.add(it) }
        compressImageAttachment(advanceFeedback.fileImage3)?.let { list.add(it) }
        compressVideoAttachment(advanceFeedback.fileVideo)?.let { list.add(it) }
        return list
    }

    /**
     * Cancelling a call that is blocked in execute makes it throw an IOException. doWork catches
     * that and returns failure.
     */
    override fun onStopped() {
        super.onStopped()
        Logger.log(TAG, "onStopped!")
        Logger.log(TAG, "callResponseBody: $activeCall")
        activeCall?.apply {
            cancel()
        }
        NotificationHelper.getInstance(context).showFeedbackNotification("Failed")
    }

    override fun doWork(): Result {
        Logger.log(TAG, "try doWork:")
        // Declared outside the try so the finally block can delete whatever collectAttachments
        // returned, even if submission throws.
        var filesList = ArrayList<File>()
        val progress = context.getString(R.string.uploading)
        // The worker is promoted to the foreground before reading the database or compressing, so
        // the whole upload runs with the ongoing notification shown.
        setForegroundAsync(createForegroundInfo(progress))

        // With no saved feedback the work fails before any compressed file is created.
        val advanceFeedback = App.roomDb.getFeedbackDao().getById(1) ?: return Result.failure()

        return try {
            filesList = collectAttachments(advanceFeedback)

            val jsonBody = advanceFeedback.toJson().toString()
            submitFeedback(filesList, jsonBody)

            // Success is returned whenever no exception is thrown, even after an unsuccessful
            // response; that outcome is reported only through the notification.
            Result.success()
        } catch (ex: Exception) {
            Logger.log(TAG, "catch doWork:")
            ex.printStackTrace()
            Result.failure()
        } finally {
            Logger.log(TAG, "finally doWork:")
            // Delete the compressed copies created for the upload.
            deleteFiles(filesList)
            for (stream in openStreams) {
                try { stream.close() } catch (e: Exception) { }
            }
            openStreams.clear()
        }
    }

    /**
     * Get file name.
     *
     * @param fileName file name
     *
     * @return fileName without extension, with the .mp4 extension
     */
    fun getCompressedFileName(fileName: String): String {
        // The result always ends in ".mp4", whatever the source extension.
        return "${UriUtils.getFileNameWithoutExtension(fileName)}.mp4"
    }

    /**
     * Replace originalFileName extension
     *
     * @param fileName file name
     *
     * @return originalFileName with new extension, or null when it has none
     */
    private fun replaceExtension(fileName: String): String? {
        if (fileName.contains(".")) {
            // indexOf finds the first dot. For example, "photo.BMP" becomes "photo.jpg", while
            // "a.b.PNG" becomes name "a" with extension "b.png", giving "a.b.png".
            var gotExtension = fileName.substring(fileName.indexOf(".") + 1)
            gotExtension = gotExtension.toLowerCase()
            val originalFileName = fileName.substring(0, fileName.indexOf("."))
            // bmp files are written out as jpg
            if (gotExtension == "bmp") {
                gotExtension = "jpg"
            }

            return "${originalFileName}.$gotExtension"
        }

        return null
    }
}
