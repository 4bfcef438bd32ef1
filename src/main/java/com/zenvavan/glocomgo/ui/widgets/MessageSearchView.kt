/*
 * Combines a search box with down and up buttons and a position-of-total display for stepping
 * through search results. Search listeners receive the query text only on submit, and are told
 * when the view leaves the window. Position listeners are told each time the user steps. Both
 * kinds sit in concurrent maps under random UUIDs and are dropped when the Lifecycle given with
 * them reaches ON_DESTROY. addPositionListener sets the result count and starting position, and
 * detaching hides the display and clears every position listener.
 */
package com.zenvavan.glocomgo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.telcoswitch.callswitchcommunicator6.R
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MessageSearchView(private val ctx : Context, set: AttributeSet? = null, style : Int = 0) : RelativeLayout(ctx, set, style) {

    /**
     * A fresh UUID per registration lets each lifecycle observer remove only its own entry, even
     * when the same listener is added twice.
     */
    private val positionListeners = ConcurrentHashMap<UUID, SearchPositionListener>()
    private val searchListeners = ConcurrentHashMap<UUID, SearchButtonListener>()
    /**
     * 1-based index within 1..maxResultCount, or 0 when there are no results.
     */
    private var currentPosition = 0
    private var maxResultCount = 0

    private lateinit var searchView : SearchView
    private lateinit var downButton : Button
    private lateinit var upButton : Button
    private lateinit var currentPositionText : TextView
    private lateinit var maxResultText : TextView
    private lateinit var positionLayout : LinearLayout

    constructor(context: Context) : this(context, null, 0)


    init {
        gravity = Gravity.FILL_HORIZONTAL
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_message_search, this)
        searchView = findViewById(R.id.editText_message_search)
        downButton = findViewById(R.id.button_down_message_search)
        upButton = findViewById(R.id.button_up_message_search)
        currentPositionText = findViewById(R.id.textView_message_search_number_current_search_position)
        maxResultText = findViewById(R.id.textView_message_search_max_number_search)
        positionLayout = findViewById(R.id.layout_message_search_position)
        downButton.setOnClickListener {
            this@MessageSearchView.selectPrevious()
        }
        upButton.setOnClickListener {
            this@MessageSearchView.selectNext()
        }

        // Each attach focuses the search box. On detach the position listeners are cleared and the
        // query is emptied without a submit, before search listeners get onSearchDetached.
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(view: View) {
                this@MessageSearchView.focusSearch()
            }

            override fun onViewDetachedFromWindow(view: View) {
                this@MessageSearchView.resetPosition()
                this@MessageSearchView.searchView.setQuery("", false)

                for (searchListener in this@MessageSearchView.searchListeners){
                    searchListener.value.onSearchDetached()
                }
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning true marks the submit as handled here. Listeners read the text from
            // searchView.query.
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let {
                    this@MessageSearchView.notifySearchQuery()
                    this@MessageSearchView.searchView.clearFocus()
               }
                return true
            }

            // Typing alone notifies nobody.
            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })
    }

    /**
     * Example with 3 results at position 3: one call gives 2 and re-enables up, and a second gives
     * 1 and disables down.
     */
    private fun selectPrevious(){
        if (currentPosition != 1){
            currentPosition--
            if (currentPosition < maxResultCount){
                upButton.isEnabled = true
            }
            if (currentPosition == 1){
                downButton.isEnabled = false
            }
            currentPositionText.text = currentPosition.toString()
            for (listener in positionListeners){
                listener.value.previous()
            }
        }
    }

    private fun notifySearchQuery(){
        for (searchListener in searchListeners){
            searchListener.value.onQueryChanged(searchView.query.toString())
        }
    }

    /**
     * Example with 3 results: from 1, down is enabled and the position becomes 2. The next call
     * reaches 3 and disables up, and further calls do nothing.
     */
    private fun selectNext(){
        if (currentPosition < maxResultCount){
            if (currentPosition == 1){
                downButton.isEnabled = true
            }
            currentPosition++
            if (currentPosition == maxResultCount){
                upButton.isEnabled = false
            }
            currentPositionText.text = currentPosition.toString()
            for (listener in positionListeners){
                listener.value.next()
            }
        }
    }

    /**
     * Passing false empties the box without a submit, so search listeners are not called.
     */
    fun clearQuery(){
        searchView.setQuery("", false)
        searchView.isIconified = true
    }

    /**
     * Leaves currentPosition and maxResultCount as they are; addPositionListener sets them again.
     * Lifecycle observers stay registered, and their later remove finds nothing.
     */
    fun resetPosition(){
        positionLayout.visibility = View.INVISIBLE
        upButton.isEnabled = false
        downButton.isEnabled = false
        positionListeners.clear()
    }

    fun focusSearch(){
        searchView.isFocusable = true
        searchView.isIconified = false
        searchView.requestFocusFromTouch()
    }

    fun addSearchListener(lifecycle: Lifecycle, searchButtonListener: SearchButtonListener){
        val listenerUUID = UUID.randomUUID()
        searchListeners[listenerUUID] = searchButtonListener
        lifecycle.addObserver(object : LifecycleObserver{
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun removeObserver(){
                this@MessageSearchView.searchListeners.remove(listenerUUID)
            }
        })
    }

    /**
     * Each call replaces the count shared by all position listeners and returns to the first
     * result. Example: count 0 gives position 0, both buttons off and the disabled text color.
     * Count 1 gives position 1 with both buttons off. Count 5 gives position 1 with only up
     * enabled.
     */
    fun addPositionListener(count : Int, lifecycle: Lifecycle, searchPositionButtonListener: SearchPositionListener){
        maxResultCount = count
        val listenerUUID = UUID.randomUUID()
        positionListeners[listenerUUID] = searchPositionButtonListener

        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun removeObserver() {
                this@MessageSearchView.positionListeners.remove(listenerUUID)
            }
        })

        // Positions are 1-based; 0 means there are no results
        if (count == 0){
            currentPosition = 0
            currentPositionText.setTextColor(ContextCompat.getColor(ctx, R.color.message_search_icons_disabled_color))
        }
        else{
            currentPosition = 1
            currentPositionText.setTextColor(ContextCompat.getColor(ctx, R.color.message_search_icons_color))
        }
        upButton.isEnabled = count > 1
        // currentPosition is at most 1 here, so down always starts disabled.
        downButton.isEnabled = count > 1 && currentPosition > 1
        maxResultCount = count
        currentPositionText.text = currentPosition.toString()
        maxResultText.text = count.toString()
        positionLayout.visibility = View.VISIBLE
    }

    interface SearchButtonListener{
        fun onQueryChanged(query : String?)
        fun onSearchDetached()
    }

    /**
     * previous follows a down press and next an up press, each only when the position actually
     * changes.
     */
    interface SearchPositionListener{
        fun previous()
        fun next()
    }
}
