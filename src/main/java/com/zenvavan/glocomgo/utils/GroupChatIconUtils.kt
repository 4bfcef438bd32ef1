/*
 * Builds and caches a composite JPEG icon for each group chat from the avatars of three or four of
 * its members, and keeps database records of which members each icon shows. Public entry points
 * queue work on one background thread, which reads and updates the icon rows through the DAO and
 * then calls createIcon. createIcon marks the row dirty, picks members from the network or the
 * database, draws their avatars into an off-screen layout, and writes the bitmap to a file named
 * after the session in an app-private directory. The dirty flag is cleared only when the file is
 * written, so failed icons are picked up again by recreateAvatars.
 */
package com.zenvavan.glocomgo.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.roomdb.GroupChatIcon
import com.zenvavan.glocomgo.roomdb.GroupChatIconDao
import com.zenvavan.glocomgo.roomdb.GroupChatIconParticipant
import com.zenvavan.glocomgo.ui.chat.ChatListItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.telcoswitch.callswitchcommunicator6.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

object GroupChatIconUtils {

    /**
     * One thread runs all DAO and file work in submission order. A task that calls createIcon or
     * recreateAvatars only queues more work, which runs after the current task ends.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val TAG = "s"

    /**
     * Name passed to Context.getDir, so icons live in a private app directory that Android creates
     * on demand.
     */
    var avatarDirName = "groupAvatars"
        private set

    /**
     * Deletes every cached icon file but leaves the database rows alone; the directory is created
     * again by the next getDir call.
     */
    fun clearIcons(context: Context) {
        executor.execute {
            val avatarDir = context.getDir(avatarDirName, Context.MODE_PRIVATE)
            Logger.d(TAG, "Clearing icons")
            val cleared = avatarDir.deleteRecursively()
            Logger.d(TAG, "Cleared $cleared")
        }
    }

    /**
     * Only active chats with three or more participants get an icon, matching the three- and
     * four-slot layouts.
     */
    fun recreateIconIfNeeded(context: Context, chatId: Long, groupChatIconDao: GroupChatIconDao, currentUserProfile: Profile, dirtyUserIdsExist: Boolean) {
        executor.execute {
            val chat = groupChatIconDao.getChatById(chatId)
            if (chat != null && chat.participantCount >= 3 && chat.groupActive) {
                createIcon(context, chat.sessionId, groupChatIconDao, currentUserProfile, dirtyUserIdsExist)
            }
        }
    }

    /**
     * Regenerates every icon the DAO reports as dirty and forces a participant refresh check
     * through recreate = true.
     */
    fun recreateAvatars(context: Context, groupChatIconDao: GroupChatIconDao, currentUserProfile: Profile) {
        executor.execute {
            Logger.d(TAG, "Recreating avatars")
            val dirtyChatIcons = groupChatIconDao.getDirtyChatIcons()
            Logger.d(TAG, "Dirty sessions $dirtyChatIcons")
            dirtyChatIcons.forEach {
                createIcon(context, it.sessionId, groupChatIconDao, currentUserProfile, true)
            }
        }
    }

    /**
     * Always drops the session's icon rows, but removes the cached file only when the caller
     * passes groupChatWithOneParticipant.
     */
    fun leaveGroup(context: Context, sessionId: String, groupChatIconDao: GroupChatIconDao, groupChatWithOneParticipant: Boolean) {
        executor.execute {
            Logger.d(TAG, "Leaving group $sessionId")
            groupChatIconDao.deleteBySessionId(sessionId)
            if (groupChatWithOneParticipant) {
                val avatarDir = context.getDir(avatarDirName, Context.MODE_PRIVATE)
                File("${avatarDir.absolutePath}/$sessionId.jpeg").delete()
                Logger.d(TAG, "Group $sessionId icon deleted")
            }
        }
    }

    /**
     * Builds the path without checking that the file exists, so callers may get a URI for an icon
     * that has not been generated or failed to generate.
     */
    fun getIconUri(context: Context, sessionId: String): Uri {
        val avatarDir = context.getDir(avatarDirName, Context.MODE_PRIVATE)
        return Uri.fromFile(File("${avatarDir.absolutePath}/$sessionId.jpeg"))
    }

    fun createIcon(context: Context, sessionId: String, groupChatIconDao: GroupChatIconDao, currentUserProfile: Profile, recreate: Boolean) {
        executor.execute {
            Logger.d(TAG, "Create icon called for $sessionId")
            val groupChatIcon = groupChatIconDao.getBySessionId(sessionId)
            // Work is skipped only when a clean row exists and no rebuild was requested.
            if (groupChatIcon == null || groupChatIcon.isDirty || recreate) {
                // runBlocking holds the single executor thread until the avatars, which load on
                // the main thread, have finished, so later queued tasks wait for this icon.
                runBlocking {
                    try {
                        Logger.d(TAG, "Creating group icon for $sessionId")
                        // The row is flagged dirty before generation, so a failure leaves it for
                        // getDirtyChatIcons to retry.
                        groupChatIcon?.let { groupChatIconDao.updateChatIcon(it.apply { isDirty = true }) }
                        generateGroupIcon(context, sessionId, groupChatIconDao, groupChatIcon, currentUserProfile)
                        Logger.d(TAG, "Creating image for $sessionId success")
                    } catch (e: ConversionException) {
                        Logger.d(TAG, "Creating image for $sessionId fail")
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun updateGroupParticipants(context: Context, sessionId: String, oldParticipantCount: Int, newParticipantCount: Int, groupChatIconDao: GroupChatIconDao, currentUserProfile: Profile, recreateIcons: Boolean) {
        Logger.d(TAG, "Update group participants $sessionId")
        // Rebuilds only when the layout or its member set may change: 2→3 or 5→3 qualify, while
        // 4→5 (still four slots) or 3→2 do not.
        val dirtyUpdateCase = (oldParticipantCount < 3 && newParticipantCount >= 3) || (oldParticipantCount == 3 && newParticipantCount > 3) || (oldParticipantCount > 3 && newParticipantCount == 3)
        if (!dirtyUpdateCase) return
        executor.execute {
            if (recreateIcons) {
                // With recreateIcons, the icon is rebuilt only if the DAO reports that at least
                // one row was updated.
                val count = groupChatIconDao.updateDirtyFlags(true, sessionId, true)
                Logger.d(TAG, "Updating $count icons")
                if (count > 0) {
                    createIcon(context, sessionId, groupChatIconDao, currentUserProfile, true)
                }
            } else {
                groupChatIconDao.updateDirtyFlags(true, sessionId, true)
                createIcon(context, sessionId, groupChatIconDao, currentUserProfile, true)
            }
        }
    }

    /**
     * Any failure deletes the partial file and rethrows as ConversionException; the finally block
     * clears the dirty flags only after a successful write.
     */
    private suspend fun generateGroupIcon(context: Context, sessionId: String, groupChatIconDao: GroupChatIconDao, groupChatIcon: GroupChatIcon?, currentUserProfile: Profile) {
        var success = false
        try {
            Logger.d(TAG, "Generating image icon for $sessionId")
            val participants = generateListOfParticipants(groupChatIconDao, sessionId, groupChatIcon, currentUserProfile)
            Logger.d(TAG, "Fetch $sessionId participants done $participants")
            val bitmap = generateGroupIconBitmap(context, participants)
            Logger.d(TAG, "Generating image bmp for $sessionId done")
            val avatarDir = context.getDir(avatarDirName, Context.MODE_PRIVATE)
            val file = File("${avatarDir.absolutePath}/$sessionId.jpeg")
            // compress returns false on failure; .not() turns that into true, which raises the
            // exception. The file is written at JPEG quality 25.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 25, it) }.not().also {
                if (it) throw Exception()
            }
            success = true
            Logger.d(TAG, "Generating image for $sessionId success")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(TAG, "Generating image for $sessionId failed")
            val avatarDir = context.getDir(avatarDirName, Context.MODE_PRIVATE)
            File("${avatarDir.absolutePath}/$sessionId.jpeg").delete()
            throw ConversionException()
        } finally {
            if (success) groupChatIconDao.updateDirtyFlags(false, sessionId, false)
        }
    }

    /**
     * Inflates the layout matching the member count, sizes it off-screen, fills each slot with an
     * avatar in parallel, then renders the view into a bitmap. Fewer than three members throws
     * InvalidParticipantCountException.
     */
    private suspend fun generateGroupIconBitmap(context: Context, participants: List<GroupChatIconParticipantWithAvatar>): Bitmap {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Five or more members still use the four-slot layout, and only the first four entries are
        // drawn.
        val groupChatIconView = when {
            participants.size >= 4 -> inflater.inflate(R.layout.view_group_icon_four_participants, null)
            participants.size == 3 -> inflater.inflate(R.layout.view_group_icon_three_participants, null)
            else -> throw InvalidParticipantCountException()
        }
        // The detached view is measured exactly 300 by 300 pixels and laid out so that it has a
        // size to draw at.
        groupChatIconView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        groupChatIconView.layout(0, 0, groupChatIconView.measuredWidth, groupChatIconView.measuredHeight)
        // coroutineScope waits for every async load to finish before the bitmap is drawn.
        coroutineScope {
            if (participants.size >= 4) {
                val imageViewParticipantOne = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantOneViewGroupIcon)
                val imageViewParticipantTwo = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantTwoViewGroupIcon)
                val imageViewParticipantThree = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantThreeViewGroupIcon)
                val imageViewParticipantFour = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantFourViewGroupIcon)
                val r1 = async {
                    loadAvatar(groupChatIconView, participants[0].avatar!!, imageViewParticipantOne)
                }
                val r2 = async {
                    loadAvatar(groupChatIconView, participants[1].avatar!!, imageViewParticipantTwo)
                }
                val r3 = async {
                    loadAvatar(groupChatIconView, participants[2].avatar!!, imageViewParticipantThree)
                }
                val r4 = async {
                    loadAvatar(groupChatIconView, participants[3].avatar!!, imageViewParticipantFour)
                }

                // Each await yields loadAvatar's Boolean; any false result fails the whole icon.
                val results = listOf(r1.await(), r2.await(), r3.await(), r4.await())
                if (results.any { !it }) throw UploadException()
            } else {
                val imageViewParticipantOne = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantOneViewGroupIconThree)
                val imageViewParticipantTwo = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantTwoViewGroupIconThree)
                val imageViewParticipantThree = groupChatIconView.findViewById<ImageView>(R.id.imageViewParticipantThreeViewGroupIconThree)

                val r1 = async {
                    loadAvatar(groupChatIconView, participants[0].avatar!!, imageViewParticipantOne)
                }
                val r2 = async {
                    loadAvatar(groupChatIconView, participants[1].avatar!!, imageViewParticipantTwo)
                }
                val r3 = async {
                    loadAvatar(groupChatIconView, participants[2].avatar!!, imageViewParticipantThree)
                }

                val results = listOf(r1.await(), r2.await(), r3.await())
                if (results.any { !it }) throw UploadException()
            }
        }

        // The bitmap takes the measured size of the view, so it is 300 by 300 pixels.
        val bitmap = Bitmap.createBitmap(groupChatIconView.measuredWidth, groupChatIconView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The background drawable is painted first, then the view with its loaded avatars.
        groupChatIconView.background?.draw(canvas)
        groupChatIconView.draw(canvas)
        return bitmap
    }

    /**
     * Asks the network for members when there is no row yet or the row requests a participant
     * reload; otherwise it reuses the members stored for the session.
     */
    private suspend fun generateListOfParticipants(groupChatIconDao: GroupChatIconDao, sessionId: String, groupChatIcon: GroupChatIcon?, currentUserProfile: Profile): List<GroupChatIconParticipantWithAvatar> {
        return if (groupChatIcon == null || groupChatIcon.isReloadParticipants) {
            try {
                Logger.d(TAG, "GroupIcon $sessionId Fetching and generating from network")
                // The current user is removed here and added back below, so they appear exactly
                // once.
                val participants = (fetchParticipantIds(sessionId) ?: throw PermissionException()).filter { it != currentUserProfile.userId }
                val localAvatars = groupChatIconDao.getAvatarsByUserIds(participants)
                // Members with an avatar are shuffled and placed ahead of those without one, so
                // slots favour real pictures. Example: with five other members who have avatars,
                // the current user is sixth and is not among the four drawn.
                val knownAvatars = localAvatars.filter { it.avatar!!.isNotEmpty() }.shuffled().toMutableList()
                val unknownAvatars = localAvatars.filter { it.avatar!!.isEmpty() }.toMutableList()
                // Unlike the other members, the current user's avatar comes from the profile
                // rather than the database.
                GroupChatIconParticipantWithAvatar(currentUserProfile.userId, currentUserProfile.avatarFileName).let { if (it.avatar!!.isNotEmpty()) knownAvatars.add(it) else unknownAvatars.add(it) }
                val combinedList = knownAvatars + unknownAvatars
                updateParticipants(combinedList, groupChatIcon, sessionId, groupChatIconDao)
                combinedList
            } catch (fetchGroupChatParticipantsException: AppException) {
                Logger.e(TAG, "FetchGroupChatParticipantsException occurred")
                throw PermissionException()
            }
        } else {
            Logger.d(TAG, "GroupIcon $sessionId Fetching and generating from database")
            val participants = groupChatIconDao.getParticipantAvatars(sessionId)
            // Stored rows may hold an outdated avatar for the current user, so the profile value
            // replaces it in place.
            participants.forEach { if (it.userId == currentUserProfile.userId) it.avatar = currentUserProfile.avatarFileName }
            participants
        }
    }

    /**
     * Marking the user's rows dirty runs first, and recreateAvatars queues its scan after this
     * task, so the scan sees the new flags.
     */
    fun onCurrentUserAvatarChanged(context: Context, groupChatIconDao: GroupChatIconDao, currentUserId: String, currentUserProfile: Profile) {
        executor.execute {
            Logger.d(TAG, "current user avatar change")
            deleteParticipantIcon(groupChatIconDao, currentUserId)
            recreateAvatars(context, groupChatIconDao, currentUserProfile)
        }

    }

    /**
     * Stores the first four members, or else the first three; the list must hold at least three
     * entries. A new row is inserted along with its members, while an existing row has its members
     * replaced.
     */
    private fun updateParticipants(participants: List<GroupChatIconParticipantWithAvatar>, oldGroupChatIcon: GroupChatIcon?, sessionId: String, groupChatIconDao: GroupChatIconDao) {
        if (participants.size >= 4) {
            val groupChatIconParticipantList = arrayListOf<GroupChatIconParticipant>()
            for (i in 0..3) {
                groupChatIconParticipantList.add(
                    GroupChatIconParticipant(
                        sessionId,
                        participants[i].userId
                    )
                )
            }
            if (oldGroupChatIcon == null) {
                Logger.d(TAG, "Creating 4 participants")
                groupChatIconDao.updateWithParticipants(GroupChatIcon(sessionId, true, false), groupChatIconParticipantList)
            } else {
                Logger.d(TAG, "Replacing participants")
                groupChatIconDao.replaceParticipants(sessionId, groupChatIconParticipantList)
            }
        } else {
            val groupChatIconParticipantList = arrayListOf<GroupChatIconParticipant>()
            for (i in 0..2) {
                participants[i].let {
                    groupChatIconParticipantList.add(
                        GroupChatIconParticipant(
                            sessionId,
                            it.userId
                        )
                    )
                }
            }
            if (oldGroupChatIcon == null) {
                Logger.d(TAG, "Creating 3 participants")
                groupChatIconDao.updateWithParticipants(GroupChatIcon(sessionId, true, false), groupChatIconParticipantList)
            } else {
                Logger.d(TAG, "Replacing participants")
                groupChatIconDao.replaceParticipants(sessionId, groupChatIconParticipantList)
            }
        }
    }

    /**
     * Loads one avatar into a slot on the main thread and resumes with true on success or a
     * placeholder, and false when loading fails.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    private suspend fun loadAvatar(view: View, avatar: String, imageView: ImageView) =
        suspendCancellableCoroutine<Boolean> { cont ->
            var imageViewTarget: ImageViewTarget<Drawable>? = null
            // MainScope runs the Glide call and the ImageView changes on the main thread, while
            // the caller stays suspended.
            MainScope().launch {
                // An avatar value of zero or one character counts as missing and gets the
                // placeholder drawable without a network load.
                if (avatar.length <= 1) {
                    imageView.setImageResource(R.drawable.no_avatar_background)
                    cont.resume(true)
                    return@launch
                }
                val target = object : ImageViewTarget<Drawable>(imageView) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        Logger.d(TAG, "Load $avatar failed")
                        cont.resume(false)
                    }
                    // A null resource does not resume the continuation, so only a real drawable
                    // ends the wait.
                    override fun setResource(resource: Drawable?) {
                        resource?.let {
                            imageView.setImageDrawable(it)
                            Logger.d(TAG, "Load $avatar Success")
                            cont.resume(true)
                        }
                    }
                }
                Glide.with(view).asDrawable()
                        .load(AppUtils.getAvatarGlideUrl(avatar))
                        .centerCrop()
                        .into(target)
                // Kept so that cancellation can clear this request through Glide.
                imageViewTarget = target
            }
            cont.invokeOnCancellation {
                Glide.with(view).clear(imageViewTarget)
            }
        }

    /**
     * Turns the callback-based participant fetch into a suspend call that returns member ids; a
     * load failure or a null list resumes with AppException.
     */
    private suspend fun fetchParticipantIds(sessionId: String): List<String>? =
            suspendCoroutine { cont ->
                App.getInstance().pwService.fetchChatParticipants(sessionId, object : ItemsListener {
                    override fun onLoadFailed() {
                        cont.resumeWithException(AppException())
                    }

                    override fun onItemsLoaded(list: List<ChatListItem.Entry>?) {
                        if (list == null) {
                            cont.resumeWithException(AppException())
                        } else {
                            cont.resume(list.map { it.id })
                        }
                    }
                })
            }

    /**
     * Only marks the rows that involve this user as dirty; regenerating the icons is left to
     * recreateAvatars or createIcon.
     */
    fun deleteParticipantIcon(groupChatIconDao: GroupChatIconDao, participantId: String) {
        groupChatIconDao.markDirtyByUserId(participantId)
    }
}
