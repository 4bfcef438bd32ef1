/*
 * Turns an incoming deep-link URI into a call, a static-conference join or a dynamic-conference
 * start, and holds the action back until the service connection is ready. onCreate classifies the
 * URI once into an ActionType. The activity then observes serviceOne and recomputes a
 * ConnectionState on each notification, rendering it through coroutines on the main scope; moving
 * into CONNECTED from another state dispatches the action. Dynamic conferences are requested by
 * posting an EventBus StartConference and end when a StartConferenceResponse arrives. Errors show
 * a red icon and finish the activity after three seconds, and onStop finishes it at once.
 */
package com.zenvavan.glocomgo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.utils.AppUtils
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PhoneNumbers
import com.telcoswitch.callswitchcommunicator6.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.pjsip.utils.PjSipException
import java.util.Observable
import java.util.Observer

/**
 * Acts as a java.util.Observer so that serviceOne can push status changes into update().
 */
class DeepLinkActivity : AppCompatActivity(), Observer {
  private val tag = DeepLinkActivity::class.java.simpleName

  private val numberParamName = "number"
  private val confNumberParamName = "confNumber"
  private val numbersParamName = "numbers"

  enum class ActionType {
    CALL, CREATE_DYNAMIC_CONF, JOIN_STATIC_CONF, NO_ACTION
  }

  enum class ConnectionState {
    NO_NETWORK, PW_CONNECTING, CONNECTED, DISCONNECTED, NOT_LOGGED_IN
  }

  private var dataUri: Uri? = null
  /**
   * Holds the state last drawn on screen; the show methods compare against it so repeated
   * notifications carrying the same state don't replay the fade or run the action twice.
   */
  private var connectionState: ConnectionState = ConnectionState.DISCONNECTED

  /**
   * Launching into MainScope keeps view updates on the main thread, whatever thread calls
   * update().
   */
  private val scope = MainScope()
  private var animationDuration: Int = 0

  private lateinit var connectionStateTextView: TextView
  private lateinit var connectingProgressBar: ProgressBar
  private lateinit var connectionSuccessImageView: ImageView
  private lateinit var actionType: ActionType

  private val callPattern = Regex(".*://call\\?.*")
  private val joinConfPattern = Regex(".*://join-conf\\?.*")
  private val createConfPattern = Regex(".*://create-conf\\?.*")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_deep_link)
    connectingProgressBar = findViewById(R.id.deep_link_connecting_progress_bar)
    connectionStateTextView = findViewById(R.id.deep_link_connecting_state_text_view)
    connectionSuccessImageView =
      findViewById(R.id.deep_link_connecting_success_image_view)
    animationDuration = resources.getInteger(android.R.integer.config_mediumAnimTime)
    val intent = intent
    dataUri = intent.data
    // Must run before the first updateConnectionState, because showConnected reads the lateinit
    // actionType.
    resolveActionType(dataUri)
    // Registered again in onStart; java.util.Observable.addObserver skips an observer already in
    // its list, so this doesn't cause duplicate callbacks.
    App.getInstance().serviceOne.addObserver(this)
    updateConnectionState()
  }

  override fun onStart() {
    super.onStart()
    App.getInstance().serviceOne.addObserver(this)
    // Registration is what lets onEvent receive the StartConferenceResponse for a dynamic
    // conference.
    EventBus.getDefault().register(this)
    updateConnectionState()
  }

  override fun onStop() {
    super.onStop()
    App.getInstance().serviceOne.deleteObserver(this)
    EventBus.getDefault().unregister(this)
    // Leaving the foreground ends the deep link for good; an action still waiting for the
    // connection is dropped.
    finish()
  }

  override fun onDestroy() {
    // Cancelling the scope also drops handleError's pending delayed finish.
    scope.cancel()
    super.onDestroy()
  }

  override fun update(observable: Observable?, arg: Any?) {
    updateConnectionState()
  }

  private fun setConnectionState(state: ConnectionState) {
    when (state) {
      ConnectionState.NO_NETWORK -> scope.launch { showNoNetwork() }
      ConnectionState.PW_CONNECTING -> scope.launch { showConnecting() }
      ConnectionState.CONNECTED -> scope.launch { showConnected() }
      ConnectionState.DISCONNECTED -> scope.launch { showDisconnectedError(getString(R.string.pw_connection_error)) }
      ConnectionState.NOT_LOGGED_IN -> scope.launch { showDisconnectedError(getString(R.string.app_logged_out)) }
    }
  }

  /**
   * Branches are tried in order and the first match wins, e.g. pwErrorCode -1 while logged out
   * gives NOT_LOGGED_IN even if the connection is still in progress. With pwErrorCode -1 but
   * neither connecting nor fully connected, no branch fires and the screen keeps its last state.
   */
  private fun updateConnectionState() {
    val connectionStatus = App.getInstance().serviceOne
    Logger.d(tag, "Updating connection state with $connectionStatus")
    // Counts as no network only when pwErrorCode is 0 and one of the two messages matches exactly.
    if (connectionStatus.pwErrorCode == 0
      && (connectionStatus.pwErrorMessage == "Network not available"
        || connectionStatus.sipErrorMessage == "Network is disconnected")
    ) {
      setConnectionState(ConnectionState.NO_NETWORK)
    } else if ((connectionStatus.pwErrorCode == 0 || connectionStatus.pwErrorCode == -1)
      && App.getInstance().profile.isLoggedOut
    ) {
      setConnectionState(ConnectionState.NOT_LOGGED_IN)
    } else if (connectionStatus.pwErrorCode == -1 && connectionStatus.isPwConnecting) {
      setConnectionState(ConnectionState.PW_CONNECTING)
    } else if (connectionStatus.pwErrorCode == -1 && connectionStatus.isPwConnected && connectionStatus.isSipConnected && connectionStatus.isPwReady) {
      setConnectionState(ConnectionState.CONNECTED)
    } else if (connectionStatus.pwErrorCode != -1) {
      setConnectionState(ConnectionState.DISCONNECTED)
    }
  }

  /**
   * Fades show in from 0 and hide out to 0, setting hide to GONE when its fade ends.
   * setListener(null) clears a GONE listener left on the same view by an earlier fade-out, which
   * would otherwise hide the view again after it is shown.
   */
  private fun crossFadeViews(show: View, hide: View?) {
    show.alpha = 0f
    show.visibility = View.VISIBLE
    show.animate()
      .alpha(1f)
      .setDuration(animationDuration.toLong())
      .setListener(null)
    if (hide != null) {
      hide.animate()
        .alpha(0f)
        .setDuration(animationDuration.toLong())
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            hide.visibility = View.GONE
          }
        })
    }
  }

  /**
   * The status text is set before the null check, so a null URI leaves "calling" on screen with no
   * error.
   */
  private fun handleCallAction(data: Uri?) {
    setStatusText(getString(R.string.calling))
    if (data == null) return
    data.getQueryParameter(numberParamName)?.let { number ->
      if (App.getInstance().preferences.getBoolean("useCallbackAlways", false)) {
        // Callback needs the user's own number when the device can place calls
        if (App.getInstance().isPhoneCapable() && App.getInstance().profile.formattedNumber.isEmpty()) {
          handleError(getString(R.string.missing_phone_number_message))
        } else {
          startActivity(
            OngoingCallActivity
              .createMakeCallIntent(this, number, "", true)
          )
          finish()
        }
      } else {
        startActivity(OngoingCallActivity.createMakeCallIntent(this, number, "", false))
        finish()
      }
    }
      ?: handleError(getString(R.string.couldnt_extract_number))
  }

  private fun setStatusText(string: String) {
    connectionStateTextView.text = string
  }

  private fun handleJoinStaticConf(data: Uri?) {
    setStatusText(getString(R.string.connecting_to_static_conf))
    if (data == null) return
    data.getQueryParameter(confNumberParamName)?.let { conferenceNumber ->
      val conference = App.getInstance().pwEventRouter.findConferenceByConferenceId(conferenceNumber)
      Logger.d(tag, "Got conference $conference")
      if (conference != null) {
        val useCallback = App.getInstance().preferences.getBoolean("useCallbackAlways", false)
        // If the user's extension is already a participant, an existing local call to the
        // conference is reused rather than dialling again.
        if (conference.hasParticipant(App.getInstance().profile.extension)) {
          Logger.d(tag, "Already in conf")
          val pwService: PwService
          try {
            pwService = App.getInstance().pwService
            val calls = pwService.calls
            Logger.d(tag, "Got calls $calls")
            var found = false
            for (session in calls) {
              Logger.d(tag, "Session $session")
              // A session is matched when its normalized remote number equals the conference
              // number; its ongoing-call screen is opened instead of a new call.
              if (AppUtils.normalizeNumber(session.remoteInfo) == conference.number) {
                found = true
                Logger.d(tag, "StaticConf show ongoing call ")
                startActivity(OngoingCallActivity.createShowCallIntent(this, session.id))
                finish()
              }
            }
            // No local session matched, so the user is in the conference from another phone and a
            // new call joins it from this one.
            if (!found) {
              Logger.d(tag, "StaticConf already in conf on other phone")
              startActivity(
                OngoingCallActivity.createMakeCallIntent(this, conferenceNumber, conference.name, useCallback))
              finish()
            }
          } catch (e: PjSipException) {
            e.printStackTrace()
            handleError(getString(R.string.error_starting_conference))
          }
        } else {
          Logger.d(tag, "StaticConf make a call")
          startActivity(
            OngoingCallActivity.createMakeCallIntent(this, conferenceNumber, conference.name, useCallback))
          finish()
        }
      } else {
        handleError(getString(R.string.conference_ended))
      }
    }
      ?: handleError(getString(R.string.error_starting_conference))
  }

  private fun handleCreateDynamicConf(data: Uri?) {
    setStatusText(getString(R.string.creating_dynamic_conf))
    // With a null URI only the status text changes and no event is posted.
    data?.let {
      Logger.d(tag, "Creating dynamic conference")
      var participantsOrNull: List<String> = data.getQueryParameters(numbersParamName)
      Logger.d(tag, "numbers $participantsOrNull")
      // Drops entries of zero or one character, e.g. "5" is removed and "12" is kept.
      participantsOrNull = participantsOrNull.filter { it.length > 1 }

      val participants = arrayListOf<String>()
      val prefs = App.getInstance().preferences
      val shouldFormat = prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)
      for (participant in participantsOrNull) {
        // Formatting applies only when the setting is on and the entry is longer than the user's
        // extension, has no "*", and is valid for the profile country. With a three-digit
        // extension, a three-digit entry such as "201" skips formatting and is only normalized.
        if (shouldFormat && participant.length > App.getInstance().profile.extension.length &&
          !participant.contains("*") &&
          PhoneNumbers.isValidNumber(participant, App.getInstance().profile.countryCode)) {
          // A nonzero PBX country prefix selects formatNumber with that prefix; zero falls back to
          // plain normalization.
          if (App.getInstance().profile.pbxCountryPrefix != 0) {
            val toDial = PhoneNumbers.formatNumber(
              participant,
              App.getInstance().profile.countryCode, App.getInstance().profile.pbxCountryPrefix)
            Logger.d(tag, "Formatted number: $toDial")
            if (!toDial.isNullOrBlank() && toDial.isNotEmpty()) {
              participants.add(toDial)
            }
          } else {
            val toDial = PhoneNumbers.normalize(participant)
            if (!toDial.isNullOrBlank() && toDial.isNotEmpty()) {
              participants.add(toDial)
            }
          }
        } else {
          val toDial = PhoneNumbers.normalize(participant)
          // Entries that normalize to blank are skipped instead of being sent as empty
          // participants.
          if (!toDial.isNullOrBlank() && toDial.isNotEmpty()) {
            val newParticipant = PhoneNumbers.normalize(participant)
            participants.add(newParticipant)
          }
        }
      }
      Logger.d(tag, "Dynamic conference participants numbers $participants")
      // The empty conferenceNumber, the participants and the video flag are posted together;
      // onEvent handles the reply.
      val startConf = PwEvents.StartConference().apply {
        participantNumbers = participants
        conferenceNumber = ""
        isVideoEnabled = true
      }
      EventBus.getDefault().post(startConf)
    }
  }

  /** The server's answer to the start_conf that handleCreateDynamicConf sent. */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(response: StartConferenceResponse) {
    // On success a toast confirms and the activity closes; on failure the server's message is
    // shown, or a generic one when it is null.
    if (response.isSuccessful) {
      Toast.makeText(this, R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show()
      finish()
    } else {
      handleError(response.errorMessage ?: getString(R.string.error_starting_conference))
    }
  }

  /**
   * Unlike the other show methods there is no same-state guard, so every DISCONNECTED or
   * NOT_LOGGED_IN notification replays the fade; the activity stays open.
   */
  private fun showDisconnectedError(errorMessage: String?) {
    connectionState = ConnectionState.DISCONNECTED
    connectionSuccessImageView.setImageResource(R.drawable.ic_red_error_24)
    connectionStateTextView.text = errorMessage
    if (connectingProgressBar.visibility == View.VISIBLE) {
      crossFadeViews(connectionSuccessImageView, connectingProgressBar)
    } else {
      crossFadeViews(connectionSuccessImageView, null)
    }
  }

  /**
   * Draws the same error visuals as showDisconnectedError but leaves connectionState untouched and
   * finishes after 3000 ms; onDestroy's scope.cancel drops the pending finish if the activity is
   * destroyed sooner.
   */
  private fun handleError(errorMessage: String?) {
    connectionSuccessImageView.setImageResource(R.drawable.ic_red_error_24)
    connectionStateTextView.text = errorMessage
    if (connectingProgressBar.visibility == View.VISIBLE) {
      crossFadeViews(connectionSuccessImageView, connectingProgressBar)
    } else {
      crossFadeViews(connectionSuccessImageView, null)
    }
    scope.launch {
      delay(3000)
      finish()
    }
  }

  private fun finishActivity() {
    finish()
  }

  private fun showNoNetwork() {
    if (connectionState != ConnectionState.NO_NETWORK) {
      connectionState = ConnectionState.NO_NETWORK
      connectionSuccessImageView.setImageResource(R.drawable.ic_warning_yellow)
      // Fades from the spinner only when it is showing; otherwise the icon just fades in.
      if (connectingProgressBar.visibility == View.VISIBLE) {
        crossFadeViews(connectionSuccessImageView, connectingProgressBar)
      } else {
        crossFadeViews(connectionSuccessImageView, null)
      }
      connectionStateTextView.text = getString(R.string.waiting_for_network)
    }
  }

  private fun showConnected() {
    if (connectionState != ConnectionState.CONNECTED) {
      connectionState = ConnectionState.CONNECTED
      connectionStateTextView.text = getString(R.string.connected)
      // Any active call blocks the deep link, e.g. one ongoing call shows "already in call" and
      // the activity closes three seconds later.
      if (App.getInstance().pwService.countActiveCalls() > 0) {
        handleError(getString(R.string.already_in_call))
      } else {
        when (actionType) {
          ActionType.CALL -> handleCallAction(dataUri)
          ActionType.JOIN_STATIC_CONF -> handleJoinStaticConf(dataUri)
          ActionType.CREATE_DYNAMIC_CONF -> handleCreateDynamicConf(dataUri)
          // An unrecognised or missing link closes the activity immediately once connected.
          ActionType.NO_ACTION -> finishActivity()
        }
      }
    }
  }

  private fun showConnecting() {
    if (connectionState != ConnectionState.PW_CONNECTING) {
      connectionState = ConnectionState.PW_CONNECTING
      // Brings the spinner back and fades out the status icon.
      crossFadeViews(connectingProgressBar, connectionSuccessImageView)
      connectionStateTextView.text = getString(R.string.connecting_please_wait)
    }
  }

  /**
   * The three patterns are tested in order against the whole URI string; a null URI or one
   * matching none of them becomes NO_ACTION.
   */
  private fun resolveActionType(data: Uri?) {
    data?.let {
      val type = when {
        it.toString().matches(callPattern) -> {
          Logger.d(tag, "DeepLink call")
          ActionType.CALL
        }
        it.toString().matches(joinConfPattern) -> {
          Logger.d(tag, "DeepLink join-conf")
          ActionType.JOIN_STATIC_CONF
        }
        it.toString().matches(createConfPattern) -> {
          Logger.d(tag, "DeepLink create-conf")
          ActionType.CREATE_DYNAMIC_CONF
        }
        else -> {
          Log.e(tag, "DeepLink invalid path prefix")
          ActionType.NO_ACTION
        }
      }
      actionType = type
    }
      ?: run {
        Log.e(tag, "DeepLink no path prefix")
        actionType = ActionType.NO_ACTION
      }
  }
}
