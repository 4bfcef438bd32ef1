/*
 * Shows the user's SMS conversations, filters them with a search query, and starts new
 * conversations from a picked contact, number or extension. In onCreate the fragment sets the view
 * model's search query and observes its paged list, and each emission switches between the list
 * and the empty-state text. The search field writes the query back into the view model. The
 * floating button opens PickContactsActivity with request code 1, and onActivityResult strips,
 * checks and formats the chosen number with the profile's PBX country prefix before opening
 * SmsActivity. A number that fails the check opens an InputDialogFragment aimed at this fragment,
 * which uses validate and onConfirm.
 */
package com.zenvavan.glocomgo.ui.sms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ViewIds
import com.zenvavan.glocomgo.roomdb.SmsConversation
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage
import com.zenvavan.glocomgo.ui.BaseDrawerActivity
import com.zenvavan.glocomgo.ui.chat.chatinfo.InputDialogFragment
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory
import com.zenvavan.glocomgo.ui.contacts.Contact
import com.zenvavan.glocomgo.ui.main.ExtensionPhoneNumber
import com.zenvavan.glocomgo.ui.main.PhoneNumber
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.zenvavan.glocomgo.ui.phone.LineDividerDecoration
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PhoneNumbers
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telcoswitch.callswitchcommunicator6.R

/**
 * Acts as the listener for both the adapter's row clicks and the number-correction dialog, so the
 * dialog's callbacks land in validate and onConfirm below.
 */
class SmsListFragment : Fragment(),
        InputDialogFragment.ConfirmListener,
        InputDialogFragment.InputValidator,
        SmsSessionAdapter.SmsClickListener {

    /**
     * The adapter belongs to the fragment, not to the view, so it is re-attached to each newly
     * created RecyclerView in setupRecyclerView.
     */
    private val smsAdapter = SmsSessionAdapter(this)
    private val viewModel: SmsListViewModel by viewModels()

    companion object {
        fun newInstance(): Fragment {
            val fragment = SmsListFragment()

            // The bundle is set empty; no arguments are read back anywhere in this class.
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sms_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after inflation because every helper looks views up through requireView() or view.
        setupToolbar(view)
        setupFloatingButton()
        setupRecyclerView()
        updateNotificationWrapper()
    }

    override fun onSmsClick(context: Context, sms: SmsConversationWithLastMessage) {
        SmsActivity.openConversation(context, sms.toSmsConversation())
    }

    /**
     * The context must be an AppCompatActivity, because the menu is shown on its
     * supportFragmentManager. Returning true marks the long press as consumed.
     */
    override fun onSmsLongClick(context: Context, sms: SmsConversationWithLastMessage): Boolean {
        ContextMenuDialogFragment()
                .apply {
                    this.setHeaderView(ContextMenuTitleFactory.INSTANCE.createSmsTitle(context, sms))
                    this.addItem(ChatMenuActions.deleteSmsConversation(context, sms))
                }
                .show((context as AppCompatActivity).supportFragmentManager, "SmsListAdapter")

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment never receives onCreateOptionsMenu, so the search field
        // and the subtitle are never set up.
        setHasOptionsMenu(true)

        // The observer is tied to the fragment's lifecycle rather than its view's. LiveData only
        // delivers while that lifecycle is at least started, which is after onViewCreated, so the
        // view lookups in the callback find a view.
        observeSmsConversations()

    }

    /**
     * PickContactsActivity returns either a contact, a phone number or an extension;
     * when exactly one of them is selected its number becomes the recipient of a new SMS.
     * Only the first number of a contact is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 matches the startActivityForResult call in setupFloatingButton; other
        // results and cancelled picks are ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != 1 || data == null)
            return

        val contact: ArrayList<Contact>? = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS")
        val phoneNumber: ArrayList<PhoneNumber>? = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS")
        val extensionNumber: ArrayList<ExtensionPhoneNumber>? = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSION_NUMBERS")
        val pbxCountryPrefix = App.getInstance().profile.pbxCountryPrefix

        // Contacts are checked first, then typed numbers, then extensions. A list that is null or
        // holds other than exactly one entry falls through to the next, and if none qualifies
        // nothing happens.
        contact?.let {
            // one external contact selected from address book
            if (it.size == 1) {
                val phone = it[0].number
                Logger.debug("SmsListFragment", "onActivityResult: ${it[0].number}")

                // Whatever the non-number pattern matches is removed before validation, and the
                // same cleanup is repeated for every source below.
                val number = SmsConversation.getNonNumberPattern().replace(phone, "")
                if (PhoneNumbers.isValidNumberForCountry(number, pbxCountryPrefix)) {
                    // The picked contact's own number is overwritten with the formatted one, so
                    // SmsConversation(contact) is built from the formatted value.
                    it[0].number = PhoneNumbers.formatNumber(number, pbxCountryPrefix)
                    SmsActivity.openConversation(requireContext(), SmsConversation(it[0]))
                } else
                    showEditNumberDialog(number)
                return
            }
        }

        phoneNumber?.let {
            // manually entered external number
            if (it.size == 1) {
                Logger.debug("SmsListFragment", "phoneNumber: ${it[0].name}")
                // For a typed number the digits come from the entry's name field, not from a
                // number field.
                val number = SmsConversation.getNonNumberPattern().replace(it[0].name, "")
                if (PhoneNumbers.isValidNumberForCountry(number, pbxCountryPrefix)) {
                    val phoneNumber = PhoneNumbers.formatNumber(number, pbxCountryPrefix)
                    SmsActivity.openConversation(requireContext(), SmsConversation(phoneNumber))
                } else
                    showEditNumberDialog(number)
                return
            }
        }

        extensionNumber?.let {
            // selected extension
            if (it.size == 1) {
                Logger.debug("SmsListFragment", "onActivityResult: ")

                // The extension is force-unwrapped, so an extension entry without one throws here.
                val number = SmsConversation.getNonNumberPattern().replace(it[0].extension!!, "")
                if (PhoneNumbers.isValidNumberForCountry(number, pbxCountryPrefix)) {
                    val phoneNumber = PhoneNumbers.formatNumber(number, pbxCountryPrefix)
                    SmsActivity.openConversation(requireContext(), SmsConversation(phoneNumber))
                } else
                    showEditNumberDialog(number)
                return
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger.debug("SmsListFragment", "onCreateOptionsMenu: ")
        inflater.inflate(R.menu.menu_sms_list, menu)

        // This needs the view, because updateSubtitle force-unwraps the toolbar lookup.
        updateSubtitle()

        val searchView = menu.findItem(R.id.sms_search)
                ?.actionView as? SearchView
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                Logger.debug("SmsListFragment", "query: $query")
                // The query is wrapped in percent signs, so typing ann stores %ann%. Submit and
                // every text change write the same form.
                viewModel.searchQuery.value = "%$query%"
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                Logger.debug("SmsListFragment", "newText: $newText")
                viewModel.searchQuery.value = "%$newText%"
                return true
            }
        })

        // Returning true tells SearchView that the close was handled, which skips its default
        // close behaviour. The query is reset to the same empty string set in
        // observeSmsConversations.
        searchView?.setOnCloseListener {
            Logger.debug("SmsListFragment", "Some code")
            viewModel.searchQuery.value = ""
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.activity_module_toolbar)
        toolbar.title = getString(R.string.sms)

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
            }
        }
    }

    private fun setupFloatingButton() {
        // With no SMS number in the profile the button is greyed and disabled and gets no click
        // listener, so a new conversation cannot be started.
        if (App.getInstance().profile.filedSmsNumber.isEmpty()) {
            with(requireView().findViewById<FloatingActionButton>(ViewIds.smsListFloatingActionButton)) {
                isEnabled = false
                val color = ContextCompat.getColor(requireContext(), R.color.call_btn_gray)
                backgroundTintList = ColorStateList.valueOf(color);
            }
        } else
            requireView().findViewById<FloatingActionButton>(ViewIds.smsListFloatingActionButton).setOnClickListener {
                // An empty list is passed, so the picker opens with nothing preselected.
                val intent = PickContactsActivity.createContactsIntent(
                        context,
                        ArrayList()
                )
                startActivityForResult(intent, 1)
            }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.smsListRecyclerView).adapter = smsAdapter
        requireView().findViewById<RecyclerView>(ViewIds.smsListRecyclerView)
                .addItemDecoration(LineDividerDecoration(context))
    }

    private fun updateSubtitle() {
        // The subtitle shows the profile's SMS number, or a not-enabled message when it is empty.
        // It is refreshed on menu creation and on every list emission.
        if (App.getInstance().profile.filedSmsNumber.isNotEmpty()) {
            view?.findViewById<Toolbar>(R.id.activity_module_toolbar)!!.subtitle =
                    App.getInstance().profile.filedSmsNumber
        } else
            view?.findViewById<Toolbar>(R.id.activity_module_toolbar)!!.subtitle =
                    context?.getString(R.string.sms_not_enabled_for_extension)
    }

    private fun updateNotificationWrapper() {
        val activity = activity
        if (activity is BaseDrawerActivity) {
            activity.drawerToggle.syncState()
            // Gives the drawer activity this fragment's notif_wrapper frame as the place for its
            // notifications. Other host activities skip this.
            activity.setNotificationArea(view?.findViewById<FrameLayout>(R.id.notif_wrapper))
        }
    }

    private fun observeSmsConversations() {
        Logger.debug("SmsListFragment", "observeSmsConversations")

        // The query starts empty before observing, and the search field's close listener restores
        // this same value.
        viewModel.searchQuery.value = ""
        viewModel.pagedList.observe(this, {
            Logger.debug("SmsListFragment", "it is empty: ${it.isEmpty()}")
            // An empty emission only swaps visibility; the adapter keeps its previous list, hidden
            // behind the empty-state text.
            if (it.isNotEmpty()) {
                showSmsList()
                smsAdapter.submitList(it)
            } else
                showEmptyState()
            updateSubtitle()
        })
    }

    /**
     * Display RecyclerView and hide empty state
     */
    private fun showSmsList() {
        with(requireView().findViewById<RecyclerView>(ViewIds.smsListRecyclerView)) {
            visibility = View.VISIBLE
        }

        with(requireView().findViewById<TextView>(ViewIds.emptySmsListTextView)) {
            visibility = View.GONE
        }
    }

    /**
     * Display empty state and hide RecyclerView
     */
    private fun showEmptyState() {
        with(requireView().findViewById<RecyclerView>(ViewIds.smsListRecyclerView)) {
            visibility = View.GONE
        }

        with(requireView().findViewById<TextView>(ViewIds.emptySmsListTextView)) {
            visibility = View.VISIBLE
        }
    }

    /**
     * For first sending message we have to select user
     * who we want to talk with, and if user didn't enter
     * corrected number format we show him this dialog
     * for retrying with correct number format
     *
     * @param number incorrect number filled by user
     * */
    private fun showEditNumberDialog(number: String) {
        // The dialog is shown on the activity's fragment manager. Its target is this fragment with
        // request code 300, which lets it reach this fragment.
        val fragmentManager = requireActivity().supportFragmentManager
        // The arguments are the title, a description filled with the formatted PBX country code,
        // the rejected number as the initial text, and true.
        val inputDialog = InputDialogFragment.newInstanceWithRequired(
                getString(R.string.sms_number_invalid),
                getString(R.string.sms_number_invalid_description,
                        PhoneNumbers.formatCountryCode(App.getInstance().profile.pbxCountryPrefix)),
                number,
                true
        ).apply {
            setInputType(InputType.TYPE_CLASS_PHONE)
            setTargetFragment(this@SmsListFragment, 300)
        }
        inputDialog.show(fragmentManager, "fragment_edit_number")
    }

    /**
     * Called from InputDialogFragment if user retry
     * to chat with number 'number' with correct number
     *
     * @param number correct number
     */
    override fun onConfirm(number: String?) {
        // A null or empty confirmation closes nothing and opens nothing.
        if (number.isNullOrEmpty()) return

        val pbxCountryPrefix = App.getInstance().profile.pbxCountryPrefix
        val smsNumber = SmsConversation.getNonNumberPattern().replace(number, "")

        // This check uses isPossibleNumberForCountry, whereas numbers from the picker must pass
        // isValidNumberForCountry. A corrected number that fails only shows a long toast, and the
        // dialog is not reopened.
        if (PhoneNumbers.isPossibleNumberForCountry(smsNumber, pbxCountryPrefix)) {
            val formattedNumber = PhoneNumbers.formatNumber(smsNumber, pbxCountryPrefix)
            SmsActivity.openConversation(requireContext(), SmsConversation(formattedNumber))
        } else
            Toast.makeText(
                    context,
                    getString(R.string.sms_number_corrected_invalid),
                    Toast.LENGTH_LONG
            ).show()
    }

    /**
     * Validation of new incorrect number, user can retry him
     * with new number and we have to validate and correct him if can
     *
     * @param s string which we want to validate
     */
    override fun validate(s: String?): String? {

        // A null return means the input is accepted, and any string is the error to display, so
        // the checks below run in order and report the first failure.
        if (s.isNullOrEmpty())
            return getString(R.string.sms_validate_empty_number)

        val pbxCountryPrefix = App.getInstance().profile.pbxCountryPrefix
        val smsNumber = SmsConversation.getNonNumberPattern().replace(s, "")
        // This matches an optional plus sign, a first digit from 1 to 9, then 1 to 14 more digits,
        // so 2 to 15 digits in all. For example, 0123 fails on its leading zero, and +4412345
        // passes.
        val regex = "^\\+?[1-9]\\d{1,14}\$" // E.164

        // The format check runs before the country check, so a malformed entry gets the E.164
        // message rather than the country message.
        return if (!smsNumber.matches(Regex(regex)))
            getString(R.string.sms_validate_e164)
        else if (!PhoneNumbers.isPossibleNumberForCountry(smsNumber, pbxCountryPrefix))
            getString(R.string.sms_number_corrected_invalid)
        else null
    }

}
