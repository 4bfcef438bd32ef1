/*
 * Shows a full-screen feedback form that is kept as a draft in the Room database and sent by
 * background WorkManager work. When the view is created, the labels are styled, the spinner and
 * attachment grid are filled, and the unique upload work is observed. The draft with id 1 is then
 * read on an IO coroutine and applied to the form on the main thread. Each stop writes the form
 * back as a draft. Sending checks the first question, inserts the feedback and then enqueues the
 * upload; the observed work state switches the toolbar item between send and cancel and swaps the
 * form for a progress view. An EventBus event clears the form.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaAttachment
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity
import com.zenvavan.glocomgo.utils.GlideUtils
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PermissionUtils
import com.telcoswitch.callswitchcommunicator6.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its attachment adapter's listener, so taps on an attachment or on the add tile come back
 * to onAttachmentClick and onAddClick.
 */
class AdvancedFeedbackDialogFragment : DialogFragment(), FeedbackAttachmentAdapter.AttachmentListener {

    /**
     * Its attachments list is read by collectFeedback and by the limit checks in onActivityResult;
     * both skip null entries.
     */
    val attachmentAdapter = FeedbackAttachmentAdapter(this)

    private fun setupAttachments() {
        // Seeds the list with one null entry. collectFeedback and the image and video counts
        // ignore it.
        attachmentAdapter.addAttachment(null)
        attachmentAdapter.onFeedbackEvent(GlideUtils.with((this)))

        requireView().findViewById<RecyclerView>(R.id.attachmentRecyclerView).adapter = attachmentAdapter
        // Lays the attachments out four to a row.
        requireView().findViewById<RecyclerView>(R.id.attachmentRecyclerView).layoutManager = GridLayoutManager(requireContext(), 4)
    }

    private fun setupSpinner() {
        // collectFeedback stores the selected position, not the text, so the order of
        // feedbackTypes decides what a saved product index means.
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(requireContext(),
            android.R.layout.simple_spinner_item, feedbackTypes
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
    }

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.feedbackToolbar)
        toolbar.setNavigationOnClickListener { dismiss() }
        // Starts in the send state: SUCCEEDED takes the non-running branch of updateSubmitMenu.
        updateSubmitMenu(WorkInfo.State.SUCCEEDED)
    }

    /**
     * One toolbar item serves as both send and cancel. It is rebound here at setup and on every
     * observed state, so its title and listener always match the latest work state.
     */
    private fun updateSubmitMenu(workStatus: WorkInfo.State) {

        val toolbar = requireView().findViewById<Toolbar>(R.id.feedbackToolbar)
        val menuItem = toolbar.menu.findItem(R.id.menu_feedback_submit)

        // If upload is in progress, clicking it should cancel upload request
        if (workStatus == WorkInfo.State.RUNNING || workStatus == WorkInfo.State.ENQUEUED) {
            menuItem.setTitle(R.string.cancel)
            menuItem.setOnMenuItemClickListener {
                cancelUploadWork()
                true
            }
        } else {
            menuItem.setTitle(R.string.send)
            // The Boolean from validateAndSubmit becomes the click result, so a failed check
            // reports the click as not handled.
            menuItem.setOnMenuItemClickListener { validateAndSubmit() }
        }
    }

    private fun cancelUploadWork() {
        // Uses the same unique name as enqueueUploadWork and observeUploadWork. Cancelling drives
        // the observer to CANCELLED, which brings the form back.
        WorkManager.getInstance(App.getInstance()).cancelUniqueWork("UPLOAD_FEEDBACK_WORK_NAME")
    }

    private fun showAttachmentInfo() {
        // The values 3 and 1 are the same image and video limits that onActivityResult checks.
        requireView().findViewById<TextView>(R.id.attachmentInfoTextView).text = getString(
            R.string.attachments_optional_info,
            3,
            1
        )
    }

    private fun observeUploadWork() {

        // Observed with the fragment as lifecycle owner, so callbacks stop once the fragment is
        // destroyed.
        val workInfoData = WorkManager.getInstance(requireContext()).getWorkInfosForUniqueWorkLiveData("UPLOAD_FEEDBACK_WORK_NAME")

        workInfoData.observe(this, Observer<List<WorkInfo?>>
        { workInfos ->

            if (workInfos.size != 1) {
                return@Observer
            }

            val workInfo = workInfos[0]
            // A null entry is skipped in the same way.
            val workStatus = workInfo?.state ?: return@Observer

            Logger.log(TAG, "workInfo: $workStatus")

            updateSubmitMenu(workStatus)

            // ENQUEUED covers waiting for a network, because enqueueUploadWork requires one.
            // BLOCKED falls to the else branch and leaves the view as it is.
            when (workStatus)
            {
                WorkInfo.State.ENQUEUED -> showUploadProgress(WorkInfo.State.ENQUEUED)
                WorkInfo.State.RUNNING -> showUploadProgress(WorkInfo.State.RUNNING)
                WorkInfo.State.FAILED -> showForm()
                WorkInfo.State.CANCELLED -> showForm()
                WorkInfo.State.SUCCEEDED -> showForm()
                else -> {
                    // Ignore
                }
            }
        })
    }

    /**
     * Pairs with registerEventBus in onStart, so clear events only reach a started fragment. It
     * then stores the current fields so that retrieveDraftFeedback can bring them back on the next
     * open.
     */
    override fun onStop() {
        super.onStop()
        unregisterEventBus()
        saveFeedbackDraft()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // retrieveDraftFeedback runs after setupAttachments and setupSpinner. This way the
        // restored attachments follow the initial null entry, and the restored spinner position
        // has an adapter to select into.
        setupToolbar()
        setupAttachments()
        applyBoldLabels()
        markRequired(view.findViewById(R.id.typeOfFeedbackLabel))
        markRequired(view.findViewById(R.id.productNameLabel))
        markRequired(view.findViewById(R.id.question1TextView))
        setupSpinner()
        observeUploadWork()
        retrieveDraftFeedback()
        showAttachmentInfo()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }

    private fun registerEventBus()
    {
        // The check makes repeated starts harmless, since EventBus rejects a second registration
        // of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    private fun unregisterEventBus()
    {
        // The guard makes a stop without a matching registration a no-op.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    private fun resetForm(){
        // Sets both buttons explicitly, matching the bug default that collectFeedback maps to type
        // 0.
        requireView().findViewById<RadioButton>(R.id.bugRadioButton).isChecked = true
        requireView().findViewById<RadioButton>(R.id.featureRadioButton).isChecked = false

        // Position 0 is the first entry of feedbackTypes.
        requireView().findViewById<Spinner>(R.id.spinner).setSelection(0)

        requireView().findViewById<EditText>(R.id.question1EditText).setText("")

        requireView().findViewById<EditText>(R.id.question2EditText).setText("")

        requireView().findViewById<EditText>(R.id.question3EditText).setText("")

        requireView().findViewById<EditText>(R.id.question4EditText).setText("")

        requireView().findViewById<EditText>(R.id.question5EditText).setText("")

        // Clearing and then re-adding null restores the same single-entry state as
        // setupAttachments. The list is changed directly, so notifyDataSetChanged is needed to
        // redraw the grid.
        attachmentAdapter.attachments.clear()
        attachmentAdapter.addAttachment(null)
        attachmentAdapter.notifyDataSetChanged()
    }

    private fun collectFeedback(): AdvanceFeedback {
        val feedback = AdvanceFeedback()

        val typeGroup = requireView().findViewById<RadioGroup>(R.id.toggle)
        // Bug maps to 0. Any other checked id, including no selection (-1), maps to 1.
        feedback.type = if (typeGroup.checkedRadioButtonId == R.id.bugRadioButton) 0 else 1

        val productSpinner = requireView().findViewById<Spinner>(R.id.spinner)
        feedback.product = productSpinner.selectedItemPosition

        val etMsg = requireView().findViewById<EditText>(R.id.question1EditText)
        feedback.setMessage(etMsg.text.toString())

        val etLocation: EditText = requireView().findViewById<EditText>(R.id.question2EditText)
        feedback.setLocation(etLocation.text.toString())

        val etAttention = requireView().findViewById<EditText>(R.id.question3EditText)
        feedback.setAttention(etAttention.text.toString())

        val etWhen = requireView().findViewById<EditText>(R.id.question4EditText)
        feedback.setWhen(etWhen.text.toString())

        val etBenefit = requireView().findViewById<EditText>(R.id.question5EditText)
        feedback.setBenefit(etBenefit.text.toString())

        // Nulls are skipped. Each video overwrites the three video fields, so only the last video
        // counts. For example, [null, image, image, video] gives two addFile calls and one set of
        // video fields.
        for (mediaFile in attachmentAdapter.attachments) {

            if (mediaFile == null)
                continue

            if (mediaFile.isVideo) {
                feedback.fileVideo = mediaFile.uri.toString()
                feedback.contentVideo = mediaFile.contentUri.toString()
                feedback.duration = mediaFile.duration
            } else {
                feedback.addFile(mediaFile.contentUri, mediaFile.uri)
            }
        }
        return feedback
    }

    private fun retrieveDraftFeedback(): Job
    {

        // Room queries are kept off the main thread here. The result goes to restoreDraftFeedback,
        // which switches back to Main to touch the views.
        return GlobalScope.launch(Dispatchers.IO) {
            // Null when no draft has been saved, in which case the form keeps its defaults.
            val feedback: AdvanceFeedback? = App.roomDb.getFeedbackDao().getById(1)

            feedback?.let { restoreDraftFeedback(it) }
        }
    }

    /* Restores the draft feedback into the form
     */

    private fun restoreDraftFeedback(feedback: AdvanceFeedback): Job {

        return GlobalScope.launch(Dispatchers.Main) {

            // The view may already be destroyed by the time the read finishes; the coroutine then
            // does nothing.
            if (view == null) return@launch

            // Type 0 restores bug and any other value restores feature, mirroring collectFeedback.
            if (feedback.type == 0) {
                requireView().findViewById<RadioButton>(R.id.bugRadioButton).isChecked = true
                requireView().findViewById<RadioButton>(R.id.featureRadioButton).isChecked = false
            } else {
                requireView().findViewById<RadioButton>(R.id.bugRadioButton).isChecked = false
                requireView().findViewById<RadioButton>(R.id.featureRadioButton).isChecked = true
            }

            requireView().findViewById<Spinner>(R.id.spinner).setSelection(feedback.product)

            requireView().findViewById<EditText>(R.id.question1EditText).setText(feedback.getMessage())

            requireView().findViewById<EditText>(R.id.question2EditText).setText(feedback.location)

            requireView().findViewById<EditText>(R.id.question3EditText).setText(feedback.getAttention())

            requireView().findViewById<EditText>(R.id.question4EditText).setText(feedback.`when`)

            requireView().findViewById<EditText>(R.id.question5EditText).setText(feedback.getBenefit())

            // Each saved image slot with a content URI becomes an "image/" attachment with zero
            // duration. The video is added last with its stored duration. All of them are appended
            // after the existing null entry.
            if (feedback.getContentImage1() != null)
                attachmentAdapter.addAttachment(MediaAttachment(
                    Uri.parse(feedback.getFileImage1()),
                    "image/",
                    Uri.parse(feedback.getContentImage1()),
                    0.toLong()
                )
                )
            if (feedback.getContentImage2() != null)
                attachmentAdapter.addAttachment(MediaAttachment(
                    Uri.parse(feedback.getFileImage2()),
                    "image/",
                    Uri.parse(feedback.getContentImage2()),
                    0.toLong()
                )
                )
            if (feedback.getContentImage3() != null)
                attachmentAdapter.addAttachment(MediaAttachment(
                    Uri.parse(feedback.getFileImage3()),
                    "image/",
                    Uri.parse(feedback.getContentImage3()),
                    0.toLong()
                )
                )
            if (feedback.getContentVideo() != null)
                attachmentAdapter.addAttachment(MediaAttachment(
                    Uri.parse(feedback.getFileVideo()),
                    "video/",
                    Uri.parse(feedback.getContentVideo()),
                    feedback.duration
                )
                )
        }
    }

    private fun saveFeedbackDraft() {
        // Collected on the calling thread because it reads views; only the insert moves to IO.
        val feedback = collectFeedback()

        GlobalScope.launch(Dispatchers.IO) { App.roomDb.getFeedbackDao().insert(feedback) }
    }

    private fun validateAndSubmit(): Boolean {
        // Only the first question is checked. An empty field gets an error and focus, and nothing
        // is saved or sent.
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.question1EditText).text.toString())) {
            requireView().findViewById<EditText>(R.id.question1EditText).error = getString(R.string.label_field_neccessary)
            requireView().findViewById<EditText>(R.id.question1EditText).requestFocus()

            return false
        }
        val feedback = collectFeedback()
        // Inserting and enqueueing in one coroutine means the row is written before the upload
        // work is enqueued.
        GlobalScope.launch(Dispatchers.IO) {
            App.roomDb.getFeedbackDao().insert(feedback)
            enqueueUploadWork()
        }
        return true
    }

    /* Bold the label texts */
    private fun applyBoldLabels() {
        requireView().findViewById<TextView>(R.id.typeOfFeedbackLabel).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.question1TextView).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.question2TextView).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.question3TextView).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.question4TextView).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.question5TextView).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.attachmentsLabel).setTypeface(null, Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.productNameLabel).setTypeface(null, Typeface.BOLD)
    }

    /* Prefix the label with a red asterisk to mark it as required */
    private fun markRequired(textView: TextView) {
        // Example: "Product" becomes "* Product", and the span over characters 0–2 colours "* "
        // red. Calling this twice on one label adds a second prefix.
        val builder: StringBuilder = StringBuilder()
        builder.append("* ").append(textView.text.toString())

        val wordToSpan: SpannableString = SpannableString(builder.toString())
        wordToSpan.setSpan(ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.setText(wordToSpan, TextView.BufferType.SPANNABLE)
    }

    private fun showWarning(warningMessage: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext())
        // The OK button does nothing itself; the dialog dismisses on any button click.
        val calculatedMaxSizeAlertDialog: AlertDialog = builder
            .setTitle(context?.getString(R.string.warning))
            .setMessage(warningMessage)
            .setPositiveButton(
                R.string.ok,
                NoOpDialogClickListener
            )
            .create()
        calculatedMaxSizeAlertDialog.show()
    }


    /**
     * Explains why the permission is needed, then asks the system on OK. Cancel just closes the
     * dialog. Because the request goes through the activity, the grant result arrives at the
     * activity's callback.
     */
    private fun showPermissionRationale(
        message: String,
        permissions: Array<String>,
        requestCode: Int
    ) {
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(
                requireContext(),
                R.style.AlertDialog
            )
        builder.setTitle(R.string.permission_needed)
        builder.setMessage(message)
        builder.setPositiveButton(
            R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                /* Request permission dialog */
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    permissions,
                    requestCode
                )
            })
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    override fun onAttachmentClick(mediaFile: MediaAttachment) {
        val viewMediaIntent: Intent = Intent()
        viewMediaIntent.action = Intent.ACTION_VIEW
        viewMediaIntent.setDataAndType(mediaFile.contentUri, mediaFile.mimeType)
        startActivity(viewMediaIntent)
    }

    override fun onAddClick() {

        // Without the permission, this only asks for it. Nothing here reopens the picker after a
        // grant, so the user has to tap add again.
        if (!PermissionUtils.hasPermission(
                requireContext(),
                READ_EXTERNAL_STORAGE
            )
        )
            requestStoragePermission(
                READ_EXTERNAL_STORAGE,
                1231,
                getString(R.string.rationale_external_storage_, getString(R.string.app_name))
            )
        else {
            /* Start MediaPickerActivity for result */
            val pickMediaIntent = Intent(requireContext(), MediaPickerActivity::class.java)
            pickMediaIntent.putExtra("EXTRA_CHAT_NAME", getString(R.string.feedback))
            // The limit 10 is passed as-is; its meaning is up to MediaPickerActivity.
            pickMediaIntent.putExtra("EXTRA_MAX_FILE_SIZE", 10)
            pickMediaIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            // Request code 100 matches the branch in onActivityResult.
            startActivityForResult(pickMediaIntent, 100)
        }
    }

    private fun requestStoragePermission(
        permission: String,
        requestCode: Int,
        requestReason: String?
    ) {
        // The rationale dialog appears only when a reason is given and the system advises one,
        // typically after an earlier denial. Otherwise the request is made directly.
        val shouldShowRequest: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(
            requireActivity(),
            permission
        )
        val permissions = arrayOf(permission)
        if (requestReason != null && shouldShowRequest) {
            showPermissionRationale(requestReason, permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_fragment_advanced, container, false)
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or any other non-OK result, is ignored.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            100 -> if (data != null) {
                val mediaFile: MediaAttachment? =
                    data.getParcelableExtra("EXTRA_MEDIA_FILE")
                if (mediaFile != null) {
                    // Counts existing attachments by kind, ignoring nulls. Example: with three
                    // images, another image triggers the max-3 warning, but a first video is still
                    // added.
                    val videos: List<MediaAttachment?> =
                        attachmentAdapter.attachments.filter { m: MediaAttachment? -> m != null && m.isVideo }
                    val images: List<MediaAttachment?> =
                        attachmentAdapter.attachments.filter { m: MediaAttachment? -> m != null && !m.isVideo }
                    var warning: String? = null
                    if (!mediaFile.isVideo && images.size >= 3)
                        warning =
                            getString(R.string.max_image_upload, 3)
                    else if (mediaFile.isVideo && videos.size >= 1)
                        warning =
                            getString(R.string.max_video_upload, 1)
                    if (warning != null)
                        showWarning(warning)
                    else
                        attachmentAdapter.addAttachment(mediaFile)
                }
            }

        }
    }

    private fun enqueueUploadWork() {

        // Set Upload Feedback Request work constraints
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Build Upload Feedback Request
        val uploadFeedbackRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(UploadAdvancedFeedbackWorker::class.java)
                .setConstraints(constraints)
                .addTag("UPLOAD_ADVANCED_FEEDBACK_TAG")
                .build()

        // Enqueue Upload Feedback Request
        WorkManager.getInstance(App.getInstance())
            .enqueueUniqueWork("UPLOAD_FEEDBACK_WORK_NAME", ExistingWorkPolicy.REPLACE, uploadFeedbackRequest)
    }

    /* Show upload progress with a message for states ENQUEUED and RUNNING
     */
    private fun showUploadProgress(workStatus: WorkInfo.State) {
        // Other states leave the label empty; only ENQUEUED and RUNNING call this method.
        var msg: String = ""

        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.progressBarLabel).visibility = View.VISIBLE

        if (workStatus == WorkInfo.State.ENQUEUED) msg =
            getString(R.string.waiting_for_network_)
        else if (workStatus == WorkInfo.State.RUNNING) msg =
            getString(R.string.uploading_feedback)

        requireView().findViewById<TextView>(R.id.progressBarLabel).text = msg
    }

    /* Create view for status: CANCELLED, FAILED and SUCCEEDED
     */
    private fun showForm() {
        // Reverses showUploadProgress.
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.progressBarLabel).visibility = View.GONE
    }

    /**
     * Delivered on the main thread because resetForm touches views. It only arrives between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PwEvents.ClearFeedbackFields) {
        Logger.log(TAG, "onEvent: clearFeedbackFileds")
        resetForm()
    }

    companion object {
        private const val TAG = "AdvancedFeedbackDialogF"
        /**
         * The index of each entry is what a saved product value refers to.
         */
        private val feedbackTypes = arrayOf(
            "gloCOM",
            "Meeting",
            "PBXware",
            "SERVERware",
            "Business Intelligence",
            "Other"
        )
    }

}
