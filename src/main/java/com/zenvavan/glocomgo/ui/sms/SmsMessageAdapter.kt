/*
 * Shows one conversation's SMS and MMS messages as a paged RecyclerView list. getItemViewType
 * picks one of seven numbered layouts from the message direction (status -1 is incoming), the
 * slide type and whether preview media exists, and onCreateViewHolder inflates the matching
 * holder. Each bind goes through bindMessage: the bubble, margins, avatar and status icon are set
 * by comparing the row with its neighbours, then the holder's own bind fills in text, file or
 * thumbnail content. File transfer progress comes in through updateProgress, which posts a
 * "progress" payload so only the progress bar of a file row is redrawn. Clicks, retries, context
 * menus and read marks all go out through MessageActionListener.
 */
package com.zenvavan.glocomgo.ui.sms

import android.Manifest
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.glide.BlurTransformation
import com.zenvavan.glocomgo.network.ApiClient
import com.zenvavan.glocomgo.ui.widgets.CircleProgressBar
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.zenvavan.glocomgo.ui.widgets.LimitedWidthImageView
import com.zenvavan.glocomgo.utils.AppUtils
import com.zenvavan.glocomgo.utils.Emoticons
import com.zenvavan.glocomgo.utils.GlideUtils
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PermissionUtils
import com.zenvavan.glocomgo.utils.UriUtils
import com.bumptech.glide.load.engine.GlideException
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telcoswitch.callswitchcommunicator6.R
import androidx.paging.PagedListAdapter

/**
 * contact is used only to load the avatar of incoming rows. onClickListener receives every user
 * action and every read mark from bound rows.
 */
class SmsMessageAdapter(
  private val contact: SmsSessionTitle?,
  private val onClickListener: MessageActionListener
) : PagedListAdapter<SmsMessageWithSlide, RecyclerView.ViewHolder>(diffCallback) {
  /**
   * True only while the two-argument onBindViewHolder runs, so updateProgress posts no change
   * notification from inside a bind.
   */
  private var isBinding = false
  /**
   * Search term passed to every text bind. Null turns highlighting off.
   */
  private var highlightText: String? = null

  companion object {
    /**
     * Row identity is the server id plus the number. Only the fields compared in a count as a content
     * change, so a change to isRead or nameOverride alone does not.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<SmsMessageWithSlide>() {
      override fun areContentsTheSame(
        oldItem: SmsMessageWithSlide,
        newItem: SmsMessageWithSlide
      ): Boolean {
        return oldItem.status == newItem.status &&
          oldItem.message == newItem.message &&
          oldItem.sentTimestamp == newItem.sentTimestamp &&
          oldItem.slideId == newItem.slideId &&
          oldItem.slideFileTransferStatus == newItem.slideFileTransferStatus &&
          oldItem.slideContent == newItem.slideContent
      }

      override fun areItemsTheSame(
        oldItem: SmsMessageWithSlide,
        newItem: SmsMessageWithSlide
      ): Boolean {
        return oldItem.serverId == newItem.serverId && oldItem.number == newItem.number
      }
    }
  }

  /**
   * Worked example: a type 1 row with slideType 2, not deleted, with preview media and status 3
   * gives 6 (outgoing thumbnail). The same row with status -1 gives 7.
   */
  override fun getItemViewType(position: Int): Int {
    val sms = messageAt(position)
    return if (sms != null) {
      // Slide type 2 with slideIsDeleted == 1 falls back to the text layouts so the deleted notice
      // shows as text. Other slide type 2 rows use file layouts, with thumbnail ones when
      // hasPreviewMedia(). Status -1 always picks the incoming variant. A missing item gives -1.
      if (sms.type == 1 && sms.slideType != null && sms.slideType == 2 && sms.slideIsDeleted != null && sms.slideIsDeleted == 1) {
        if (sms.status != -1) 2 else 3
      } else if (sms.type == 1 && sms.slideType != null && sms.slideType == 2) {
        if (sms.hasPreviewMedia()) (if (sms.status == -1) 7 else 6)
        else (if (sms.status == -1) 5 else 4)
      } else {
        if (sms.status != -1) 2 else 3
      }
    } else {
      -1
    }
  }

  /**
   * View type -1, and any number not listed, gets a BlankViewHolder. It is not a
   * MessageViewHolder, so onBindViewHolder leaves it empty.
   */
  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder {
    return when (viewType) {
      // Only text holders take the listener in their constructor. File holders still get retry
      // clicks, because MessageViewHolder.bind wires the retry button with the listener passed to
      // bind.
      2 -> TextMessageViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_outgoing_message, parent, false),
        onClickListener
      )

      3 -> TextMessageViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_incoming_message, parent, false),
        onClickListener
      )

      4 -> FileViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_outgoing_file, parent, false)
      )

      5 -> FileViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_incoming_file, parent, false)
      )

      6 -> ThumbnailViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_outgoing_file_with_thumbnail, parent, false)
      )

      7 -> ThumbnailViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_incoming_file_with_thumbnail, parent, false)
      )

      else -> BlankViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.list_item_blank, parent, false)
      )
    }
  }

  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int
  ) {
    // A null item from messageAt, whether out of range or not loaded, binds nothing and leaves the
    // recycled view as it was.
    val message = messageAt(position) ?: return
    isBinding = true

    if (holder is MessageViewHolder) {
      bindMessage(holder, message, position)
    }

    isBinding = false
  }


  /**
   * RecyclerView calls this overload. An empty payload list means a full rebind.
   */
  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int,
    payloads: MutableList<Any>
  ) {
    Logger.debug("SmsMessageAdapter", "onBindViewHolder with payloads")
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position)
      return
    }

    val sms = messageAt(position) ?: return
    // Only the first payload is checked. A "progress" payload on a FileViewHolder, which includes
    // ThumbnailViewHolder, refreshes just the progress bar, using the slide id as a string key.
    // Every other case falls back to a full bind.
    if (holder is FileViewHolder && "progress" == payloads[0]) {
      holder.setProgress(SmsUploadDownloadManager.instance!!.getProgress(sms.slideId.toString()))
    } else {
      onBindViewHolder(holder, position)
    }
  }

  /**
   * processingId is parsed as a decimal slide id, and toInt throws NumberFormatException on text
   * that is not a number. The scan takes the first loaded row whose slideId matches and skips null
   * rows. Example: "42" with slideId 42 at index 5 posts notifyItemChanged(5, "progress").
   */
  fun updateProgress(processingId: String?) {
    processingId ?: return

    val chatId = processingId.toInt()
    val dataset = currentList
    dataset ?: return

    var updatePosition = -1
    val datasetSize = dataset.size
    for (i in 0 until datasetSize) {
      if (dataset[i]?.slideId != null && chatId == dataset[i]!!.slideId!!.toInt()) {
        updatePosition = i
        break
      }
    }

    // No loaded row holds this slide, so nothing is notified.
    if (updatePosition == -1) return

    val sms = messageAt(updatePosition) ?: return
    if (!isBinding) {
      notifyItemChanged(updatePosition, "progress")
    }
  }

  /**
   * Rebinds every row, because any visible message may contain the new term.
   */
  fun setHighlightText(highlightText: String?) {
    this.highlightText = highlightText
    notifyDataSetChanged()
  }

  /**
   * The bubble is styled before the holder binds, and read marking and listeners come last.
   */
  private fun bindMessage(
    holder: MessageViewHolder,
    sms: SmsMessageWithSlide,
    position: Int
  ) {
    bindBubble(holder, sms, position)

    if (holder is TextMessageViewHolder) {
      holder.bind(sms, contact, highlightText, onClickListener)
    } else if (holder is ThumbnailViewHolder) {
      holder.bind(sms, contact, highlightText, onClickListener)
    } else if (holder is FileViewHolder) {
      holder.bind(sms, contact, highlightText, onClickListener)
    }

    // Fires for any unread incoming message. It also fires every time the last position is bound,
    // whatever that message's status or read flag is.
    if ((sms.status == -1 && !sms.isRead) || position == itemCount - 1) {
      onClickListener.onMarkAsRead(sms)
    }

    // Set again on each bind, because recycled holders must act on the message they show now.
    holder.msgBubbleLayout.setOnClickListener {
      onClickListener.onMessageClick(holder.itemView.context, sms)
    }
    // By operator precedence this reads as type 0, or type 1 with slideType 1. Only those rows get
    // a context menu listener here.
    if (sms.type == 0 || sms.type == 1 && sms.slideType != null && sms.slideType == 1) {
      holder.msgBubbleLayout.setOnCreateContextMenuListener { _, _, _ ->
        onClickListener.onShowContextMenu(holder.itemView.context, sms)
        AppUtils.vibrateDevice(holder.itemView.context)
      }
    }
  }

  /**
   * Consecutive rows with the same direction and the same nameOverride form a block. The first row
   * of a block gets the full bubble, a 10dp top margin and a visible avatar. Later rows get the
   * _seq bubble, a 2dp margin and an invisible avatar. Example: two incoming rows from the same
   * sender give the second one the seq bubble and a 2dp margin.
   */
  private fun bindBubble(
    holder: MessageViewHolder,
    sms: SmsMessageWithSlide,
    position: Int
  ) {
    holder.timeText.text = sms.resolvedNumber

    val previousMsg = if (position > 0) {
      messageAt(position - 1)
    } else {
      null
    }

    // Stays true when there is no previous row (position 0, or a row not loaded), so such a row
    // starts a block.
    var isUniqueMsgOfTheBlock = true
    if (previousMsg != null) {
      if (sms.status != -1) {
        if (previousMsg!!.status == -1 || previousMsg!!.nameOverride != sms.nameOverride) {
          isUniqueMsgOfTheBlock = true
          holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_outgoing_message_bubble)
        } else {
          isUniqueMsgOfTheBlock = false
          holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_outgoing_message_bubble_seq)
        }
      } else {
        if (previousMsg!!.status != -1 || previousMsg!!.nameOverride != sms.nameOverride) {
          isUniqueMsgOfTheBlock = true
          holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_incoming_message_bubble)
        } else {
          isUniqueMsgOfTheBlock = false
          holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_incoming_message_bubble_seq)
        }
      }
    } else {
      if (sms.status != -1) {
        holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_outgoing_message_bubble)
      } else {
        holder.msgBubbleLayout.setBackgroundResource(R.drawable.chat_incoming_message_bubble)
      }
    }

    // The cast needs rowLayout's params to be RecyclerView.LayoutParams. The params are assigned
    // back so the new margin is laid out.
    val layoutParams3 = holder.rowLayout.layoutParams as RecyclerView.LayoutParams
    if (isUniqueMsgOfTheBlock) {
      if (sms.status == -1) {
        holder.avatarView?.visibility = View.VISIBLE
      }
      layoutParams3.setMargins(0, AppUtils.dpToPx(10), 0, 0)
    } else {
      if (sms.status == -1) {
        // INVISIBLE rather than GONE keeps the avatar's width, so the bubbles in a block stay
        // aligned.
        holder.avatarView?.visibility = View.INVISIBLE
      }
      layoutParams3.setMargins(0, AppUtils.dpToPx(2), 0, 0)
    }
    holder.itemView.layoutParams = layoutParams3

    // Runs after the block margin is set and can replace it with 20dp.
    applyGroupSpacing(holder, sms, position)

    // Outgoing rows get a status icon. Incoming rows that have an avatar view hide the sender name
    // and load the avatar only at the start of a block.
    if (sms.status != -1) {
      bindStatusIcon(holder, sms, position)
    } else if (holder.avatarView != null) {
      holder.fromText?.visibility = View.GONE
      if (isUniqueMsgOfTheBlock) {
        loadAvatar(holder.avatarView, contact)
      }
    }
  }

  /**
   * Acts only when the previous row has the same direction. The top margin becomes 20dp when the
   * message types differ, or when both rows are type 1 with different ids. Example: outgoing text
   * followed by outgoing MMS gives 20dp. In every other case the margin from bindBubble stays.
   */
  private fun applyGroupSpacing(
    holder: MessageViewHolder,
    sms: SmsMessageWithSlide,
    position: Int
  ) {
    val outgoing = sms.status != -1
    if (position - 1 < 0) return

    val prevSms = messageAt(position - 1) ?: return
    val prevOutgoing = prevSms.status != -1
    if (outgoing != prevOutgoing) return

    if (sms.type != prevSms.type) {
      val layoutParams = holder.rowLayout.layoutParams as RecyclerView.LayoutParams
      layoutParams.setMargins(0, AppUtils.dpToPx(20), 0, 0)
      holder.itemView.layoutParams = layoutParams
    } else if (sms.type == 1 && prevSms.type == 1) {
      // Consecutive type 1 rows that share an id keep the tighter spacing set by bindBubble.
      if (sms.id != prevSms.id) {
        val layoutParams = holder.rowLayout.layoutParams as RecyclerView.LayoutParams
        layoutParams.setMargins(0, AppUtils.dpToPx(20), 0, 0)
        holder.itemView.layoutParams = layoutParams
      }
    }
  }

  /**
   * Icon mapping: 0 shows a clock, 1 and 2 a grey tick, 3 a blue tick, and any other status (4
   * included) a transparent image. Statuses 0 and 1 use a 10dp icon height, all others 14dp.
   */
  private fun bindStatusIcon(
    holder: MessageViewHolder,
    sms: SmsMessageWithSlide,
    position: Int
  ) {
    // Reads the background that bindBubble has just set, so it must run after bindBubble.
    updateBubbleLevel(holder.msgBubbleLayout.background, sms)

    if (sms.status == 1 || sms.status == 0) {
      holder.statusIcon?.layoutParams?.height = AppUtils.dpToPx(10)
    } else {
      holder.statusIcon?.layoutParams?.height = AppUtils.dpToPx(14)
    }

    updateRetryButton(holder, sms, position)

    holder.statusIcon?.apply {
      when (sms.status) {
        0 -> {
          setImageResource(R.drawable.ic_clock_mini)
        }

        1, 2 -> {
          setImageResource(R.drawable.ic_tick)
          setColorFilter(ContextCompat.getColor(context, R.color.grey_500))
        }

        3 -> {
          setImageResource(R.drawable.ic_tick)
          setColorFilter(ContextCompat.getColor(context, R.color.light_blue_600))
        }

        else -> {
          setImageResource(R.drawable.ic_transparent)
        }
      }
    }
  }

  /**
   * Level 1 for status 4 and level 0 otherwise. Backgrounds that are not a LevelListDrawable are
   * left alone.
   */
  private fun updateBubbleLevel(
    background: Drawable,
    sms: SmsMessageWithSlide
  ) {
    if (background is LevelListDrawable) {
      if (sms.status == 4) {
        background.setLevel(1)
      } else {
        background.setLevel(0)
      }
    }
  }

  /**
   * For type 0, retry shows only at status 4. For a failed type 1 row, retry shows only on the
   * last row of a run with the same id: the next row is missing, is text or has a different id, or
   * this is the final position. Example: failed rows 3 and 4 with the same id show retry only on
   * row 4. Other types leave visibility unchanged.
   */
  private fun updateRetryButton(
    holder: MessageViewHolder,
    sms: SmsMessageWithSlide,
    position: Int
  ) {
    if (sms.type == 0) {
      if (sms.status == 4 && holder.retryButton != null) {
        holder.retryButton?.visibility = View.VISIBLE
      } else {
        holder.retryButton?.visibility = View.INVISIBLE
      }
    } else if (sms.type == 1) {
      if (sms.status == 4) {
        if (position + 1 < itemCount) {
          val nextMessage = messageAt(position + 1)
          if (nextMessage == null ||
            nextMessage?.type == 0 ||
            (sms.id != nextMessage?.id)
          ) {
            holder.retryButton?.visibility = View.VISIBLE
          } else {
            holder.retryButton?.visibility = View.INVISIBLE
          }
        } else {
          holder.retryButton?.visibility = View.VISIBLE
        }
      } else {
        holder.retryButton?.visibility = View.INVISIBLE
      }
    }
  }

  /**
   * Does nothing when either argument is null. Otherwise it checks the conversation fields in a
   * fixed order, uses the first matching ContactIconView setter, and falls back to the ic_avatar
   * resource.
   */
  private fun loadAvatar(
    avatarView: ContactIconView?,
    sessionTitle: SmsSessionTitle?
  ) {
    if (sessionTitle != null && avatarView != null) {
      with(sessionTitle) {
        if (conversation?.fallbackName != null) {
          avatarView.setAvatarUrl(contact?.avatar)
        } else if (conversation?.displayName != null) {
          avatarView.setUri(conversation?.displayName)
        } else if (!TextUtils.isEmpty(conversation?.photoUri)) {
          avatarView.setLetter(displayName)
        } else {
          avatarView.setImageResource(R.drawable.ic_avatar)
        }
      }
    }
  }

  /**
   * getItem throws IndexOutOfBoundsException outside the list. Turning that into null lets callers
   * probe position - 1 and position + 1 without checking bounds.
   */
  fun messageAt(position: Int): SmsMessageWithSlide? {
    return try {
      super.getItem(position)
    } catch (ex: IndexOutOfBoundsException) {
      null
    }
  }

  /** The list position of the message with this id, or NO_POSITION when it is not loaded. */
  fun getPositionForId(messageId: Long): Int =
    currentList?.indexOfFirst { it != null && it.id.toLong() == messageId } ?: RecyclerView.NO_POSITION

  interface MessageActionListener {
    fun onRetryClick(
      context: Context,
      sms: SmsMessageWithSlide
    )

    fun onShowContextMenu(
      context: Context,
      sms: SmsMessageWithSlide
    )

    fun onMessageClick(
      context: Context,
      sms: SmsMessageWithSlide
    )

    fun onMarkAsRead(sms: SmsMessageWithSlide)
  }

  /**
   * Used for unknown view types and never bound.
   */
  open class BlankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  class TextMessageViewHolder(
    itemView: View,
    onClickListener: MessageActionListener
  ) : MessageViewHolder(itemView, onClickListener) {
    override fun bind(
      sms: SmsMessageWithSlide,
      sessionTitle: SmsSessionTitle?,
      highlightText: String?,
      listener: MessageActionListener?
    ) {
      super.bind(sms, sessionTitle, highlightText, listener)
      // Recycled holders may have been italic before, so the typeface is set in both branches.
      // Deleted rows show a notice instead of their text: the file notice for type 1 with
      // slideType 2, the message notice otherwise. Only rows that are not deleted are emojified.
      var messageText = sms.message
      if (sms.slideIsDeleted != null && sms.slideIsDeleted == 1) {
        messageText = if (sms.type == 1 && sms.slideType == 2) {
          itemView.context.getString(R.string.chat_file_deleted)
        } else {
          itemView.context.getString(R.string.chat_message_deleted)
        }
        bodyText?.setTypeface(null, Typeface.ITALIC)
      } else {
        bodyText?.setTypeface(null, Typeface.NORMAL)
        messageText = Emoticons.emojify(messageText)
      }
      bodyText?.text = messageText
      me.saket.bettermovementmethod.BetterLinkMovementMethod.linkify(15, bodyText)
      // bodyText!! throws if the layout has no bubbleTextView while a highlight term is set.
      if (highlightText != null) {
        AppUtils.highlightMatches(bodyText!!, highlightText, true)
      }
      timeText.text = sms.resolvedNumber
    }
  }

  /**
   * Holds the views shared by every message layout. The nullable ones are absent from some
   * layouts. timeText and msgBubble are non-null types, so a layout without them fails while the
   * holder is built.
   */
  open class MessageViewHolder(
    itemView: View,
    private val listener: MessageActionListener?
  ) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * The root must be a LinearLayout, or building the holder throws ClassCastException.
     */
    val rowLayout: LinearLayout = itemView.rootView as LinearLayout
    val bodyText: TextView? = itemView.findViewById(R.id.bubbleTextView)
    val timeText: TextView = itemView.findViewById(R.id.timeTextView)
    val msgBubbleLayout: View = itemView.findViewById(R.id.msgBubble)
    val avatarView: ContactIconView? = itemView.findViewById(R.id.avatarImageView)
    val fromText: TextView? = itemView.findViewById(R.id.fromTextView)
    val statusIcon: ImageView? = itemView.findViewById(R.id.statusImageView)
    val retryButton: FloatingActionButton? = itemView.findViewById(R.id.fab_retry_failed)

    /**
     * Subclasses call super first so the retry button always points at the message bound now.
     */
    open fun bind(
      sms: SmsMessageWithSlide,
      sessionTitle: SmsSessionTitle?,
      highlightText: String?,
      listener: MessageActionListener?
    ) {
      retryButton?.setOnClickListener(
        RetryClickListener(
          listener,
          sms
        )
      )
    }

    /**
     * Captures the message at bind time. A new instance is made on each bind.
     */
    class RetryClickListener internal constructor(
      private val listener: MessageActionListener?,
      private val sms: SmsMessageWithSlide
    ) :
      View.OnClickListener {
      override fun onClick(v: View) {
        listener?.onRetryClick(v.context, sms)
      }
    }
  }

  /**
   * Passes a null constructor listener. Actions reach this holder only through the listener given
   * to bind.
   */
  open class FileViewHolder(itemView: View) : MessageViewHolder(itemView, null) {
    val circleProgressBar = itemView.findViewById<CircleProgressBar>(R.id.circleProgressBar)
    val fileSizeTextView = itemView.findViewById<TextView>(R.id.fileSizeTextView)

    /**
     * Used both by the full bind and by the "progress" payload path.
     */
    fun setProgress(progress: Int) {
      circleProgressBar.setProgress(progress.toFloat())
    }

    private fun setProgressIcon(resId: Int) {
      circleProgressBar.setInnerDrawable(resId)
      // Invalidates the row so the new inner icon is drawn.
      itemView.invalidate()
    }

    /**
     * The first matching branch wins: (slideType 1 and status 1) or status 0 gives cancel plus
     * progress; slideType 2, not failed, transfer status 1 gives the same; status 4 gives refresh;
     * a local file gives the file icon; otherwise an incoming or pending-upload row with no local
     * file gives download. Example: an incoming slideType 2 row with transfer status 0 and no
     * local path reaches the download branch.
     */
    override fun bind(
      sms: SmsMessageWithSlide,
      sessionTitle: SmsSessionTitle?,
      highlightText: String?,
      listener: MessageActionListener?
    ) {
      super.bind(sms, sessionTitle, highlightText, listener)

      val isPendingUpload = sms.status == 2 || sms.status == 3
      // The stored file name comes first. The slideInfo fallback throws if its size is null.
      if (!TextUtils.isEmpty(sms.slideFileName)) {
        bodyText?.text = sms.slideFileName
        bindFileSize(sms)
      } else if (sms.slideInfo != null) {
        val slideInfo = sms.slideInfo
        bodyText?.text = slideInfo?.name
        fileSizeTextView?.text = UriUtils.formatSize(slideInfo!!.size!!.toDouble())
      }

      if (sms.slideType != null && sms.slideType == 1 && sms.status == 1 ||
        sms.status == 0
      ) {
        setProgressIcon(R.drawable.ic_close_black_24dp)
        setProgress(SmsUploadDownloadManager.instance!!.getProgress(sms.slideId.toString()))
      } else if (sms.slideType != null && sms.slideType == 2 && sms.status != 4 &&
        sms.slideFileTransferStatus != null && sms.slideFileTransferStatus == 1
      ) {
        setProgressIcon(R.drawable.ic_close_black_24dp)
        setProgress(SmsUploadDownloadManager.instance!!.getProgress(sms.slideId.toString()))
      } else if (sms.status == 4) {
        setProgressIcon(R.drawable.ic_refresh_black_24dp)
      } else if (!TextUtils.isEmpty(sms.slideLocalFilePath)) {
        setProgressIcon(R.drawable.ic_file_black_24dp)
      } else if (sms.status != -1 && isPendingUpload && TextUtils.isEmpty(sms.slideLocalFilePath) ||
        sms.status == -1 && TextUtils.isEmpty(sms.slideLocalFilePath)
      ) {
        // Transfer status 1 reaches this point only when slideType is not 2, because the second
        // branch takes the slideType 2 cases.
        if (sms.slideFileTransferStatus == null || sms.slideFileTransferStatus != 1) {
          setProgressIcon(R.drawable.ic_file_download_black_24dp)
          val permission = PermissionUtils.hasPermission(
            itemView
              .context, Manifest.permission.WRITE_EXTERNAL_STORAGE
          )
          val isIncomingMessage = sms.status == -1
          // Incoming files without a thumbnail are downloaded automatically
          if (isIncomingMessage && permission) {
            // Auto-download also needs storage permission, no preview media, a known size above
            // zero, a mobile connection and a status other than failed.
            if (!sms.hasPreviewMedia() &&
              sms.slideInfo != null &&
              sms.slideInfo!!.size!! > 0 &&
              App.getInstance().isMobileConnected &&
              sms.status != 4
            ) {
              SmsUploadDownloadManager.instance!!.enqueueMmsDownload(sms.slideId!!)
            }
          }
        } else {
          setProgressIcon(R.drawable.ic_close_black_24dp)
        }
      } else {
        circleProgressBar.resetInnerDrawable()
      }
    }

    /**
     * Status 0 shows the processing text, status 4 clears the text, and statuses 1 to 3 show
     * slideFileSize, which throws if it is null. Any other status leaves the text unchanged.
     */
    private fun bindFileSize(sms: SmsMessageWithSlide) {
      if (sms.status == 0) {
        fileSizeTextView.text =
          App.getInstance().baseContext.getString(R.string.processing_)
      } else if (sms.status == 4) {
        fileSizeTextView.text = ""
      } else if (sms.status == 1 || sms.status == 2 || sms.status == 3) {
        fileSizeTextView.text = UriUtils.formatSize(sms.slideFileSize!!.toDouble())
      }
    }
  }

  /**
   * Scans every root cause of a failed thumbnail load and marks the slide deleted in the Room
   * database for each HTTP 410.
   */
  class ThumbnailLoadListener(private val sms: SmsMessageWithSlide) :
    com.bumptech.glide.request.RequestListener<Drawable> {
    override fun onLoadFailed(
      e: GlideException?,
      model: Any?,
      target: com.bumptech.glide.request.target.Target<Drawable>?,
      isFirstResource: Boolean
    ): Boolean {
      val causes = e?.rootCauses
      if (causes != null) {
        for (cause in causes) {
          // The remote file is gone (HTTP 410)
          if (cause is com.bumptech.glide.load.HttpException && cause.statusCode == 410) {
            App.roomDb.getMmsSlideDao().markDeleted(sms.slideId!!)
          }
        }
      }
      // Returning false leaves Glide's normal failure handling in place.
      return false
    }

    override fun onResourceReady(
      resource: Drawable?,
      model: Any?,
      target: com.bumptech.glide.request.target.Target<Drawable>?,
      dataSource: com.bumptech.glide.load.DataSource?,
      isFirstResource: Boolean
    ): Boolean = false
  }

  /**
   * super.bind first sets the file name, progress icon and possible download. This class then
   * sizes and loads the thumbnail.
   */
  class ThumbnailViewHolder(itemView: View) :
    FileViewHolder(itemView) {
    private val thumbnailView: LimitedWidthImageView =
      itemView.findViewById(R.id.thumbnailImageView)
    private val playButton: ImageButton = itemView.findViewById(R.id.playControlimageButton)

    private fun createLoadListener(sms: SmsMessageWithSlide): com.bumptech.glide.request.RequestListener<Drawable> {
      return ThumbnailLoadListener(sms)
    }

    override fun bind(
      sms: SmsMessageWithSlide,
      sessionTitle: SmsSessionTitle?,
      highlightText: String?,
      listener: MessageActionListener?
    ) {
      super.bind(sms, sessionTitle, highlightText, listener)
      // Try to bind sizes from info
      if (sms.slideInfo != null && TextUtils.isEmpty(sms.slideLocalFilePath)) {
        val dimens: IntArray = sms.slideInfo!!.thumbDimensions
        Logger.debug("SmsMessageAdapter", "FSS: width " + dimens[0] + ", height: " + dimens[1])
        thumbnailView.setImageDimensions(dimens[0], dimens[1])
      }

      // If local file is still present bind sizes from file
      var uri: Uri? = null
      if (!TextUtils.isEmpty(sms.slideLocalFilePath)) {
        uri = Uri.parse(sms.slideLocalFilePath)
        val dimens2 = UriUtils.getImageDimensions(uri)
        if (dimens2 != null && dimens2[0] > 0 && dimens2[1] > 0) {
          Logger.debug("SmsMessageAdapter", "Local: width " + dimens2[0] + ", height: " + dimens2[1])
          thumbnailView.setImageDimensions(dimens2[0], dimens2[1])
        }
      }

      // Thumbnail player button is shown only for video thumbnail
      if (sms.isVideo && uri != null) {
        if (sms.slideFileTransferStatus != null && sms.slideFileTransferStatus == 1) {
          playButton.visibility = View.GONE
        } else if (sms.slideFileTransferStatus != null && sms.slideFileTransferStatus == 0) {
          playButton.visibility = View.GONE
        } else {
          playButton.visibility = View.VISIBLE
        }
      } else {
        playButton.visibility = View.GONE
      }

      // Three cases: local file plus remote info loads the local file, shows the remote thumbnail
      // first, and hides progress and size. Local file only loads it and shows progress. Remote
      // info only loads a blurred thumbnail and may start the full download. With neither, nothing
      // is loaded.
      if (uri != null) {
        // Local file is present
        if (sms.slideInfo != null) {
          circleProgressBar.visibility = View.GONE
          fileSizeTextView.visibility = View.GONE
          // The API's authorization value is sent as an Authorization header with each thumbnail
          // request, and it is read at bind time.
          val url =
            com.bumptech.glide.load.model.GlideUrl(
              ApiClient.getInstance().getFileUrl(sms.slideInfo?.thumbnail),
              com.bumptech.glide.load.model.LazyHeaders.Builder()
                .addHeader(
                  "Authorization",
                  ApiClient.getInstance().authorization
                ).build()
            )
          // The remote thumbnail request can still mark the slide deleted on a 410 through its
          // listener.
          GlideUtils
            .with(thumbnailView.context)
            .load(uri)
            .thumbnail(GlideUtils.with(thumbnailView.context).load(url).listener(createLoadListener(sms)))
            .into(thumbnailView)
        } else {
          circleProgressBar.visibility = View.VISIBLE
          fileSizeTextView.visibility = View.VISIBLE

          // Bind local file
          GlideUtils.with(thumbnailView.context).load(uri).into(thumbnailView)
        }
      } else if (sms.slideInfo != null) {
        circleProgressBar.visibility = View.VISIBLE
        fileSizeTextView.visibility = View.VISIBLE

        // Create URL from remote file and bind it
        val url =
          com.bumptech.glide.load.model.GlideUrl(
            ApiClient.getInstance().getFileUrl(sms.slideInfo?.thumbnail),
            com.bumptech.glide.load.model.LazyHeaders.Builder()
              .addHeader(
                "Authorization",
                ApiClient.getInstance().authorization
              ).build()
          )
        GlideUtils
          .with(thumbnailView.context)
          .load(url)
          .listener(createLoadListener(sms))
          .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(BlurTransformation(thumbnailView.context, 15)))
          .into(thumbnailView)

        // Only images and videos download automatically, and only with storage permission.
        if (PermissionUtils.hasPermission(
            itemView
              .context, Manifest.permission.WRITE_EXTERNAL_STORAGE
          ) && (sms.isImage || sms.isVideo)
        ) {
          // size!! throws if slideInfo has no size. Failed rows and rows off a mobile connection
          // are not enqueued.
          if (sms.slideInfo!!.size!! > 0 &&
            App.getInstance().isMobileConnected &&
            sms.status != 4
          ) {
            SmsUploadDownloadManager.instance!!.enqueueMmsDownload(sms.slideId!!)
          }
        }
      }
    }
  }
}
