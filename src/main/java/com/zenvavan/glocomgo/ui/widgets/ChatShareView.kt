/*
 * Shows a share button that opens and closes a menu of two more buttons, one for files and one for
 * the gallery, and reports what happens to two optional listeners. The layout is inflated when the
 * view is built, but the buttons and the four animations are only looked up in onFinishInflate,
 * and every other method relies on that having run. All menu state is the menuVisible flag. The
 * share button's click is what flips it, and the two menu buttons and collapseMenu all go through
 * that click.
 */
package com.zenvavan.glocomgo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telcoswitch.callswitchcommunicator6.R

class ChatShareView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    private lateinit var fabShareMenu : FloatingActionButton
    private lateinit var fabFiles : FloatingActionButton
    private lateinit var fabGallery : FloatingActionButton
    private var menuVisible = false
    private lateinit var fabAnimationScaleOut : Animation
    private lateinit var fabAnimationScaleIn : Animation
    private lateinit var fabAnimationRotateClock : Animation
    private lateinit var fabAnimationRotateAntiClock : Animation
    private var shareActionListener : ShareActionListener? = null
    private var shareMenuOpenListener : ShareMenuOpenListener? = null

    init {
        inflateLayout(context)
    }

    private fun closeMenu(){
        fabShareMenu.startAnimation(fabAnimationRotateClock)
        fabGallery.startAnimation(fabAnimationScaleIn)
        fabFiles.startAnimation(fabAnimationScaleIn)
        fabGallery.isClickable = false
        fabFiles.isClickable = false
        fabGallery.visibility = View.INVISIBLE
        fabFiles.visibility = View.INVISIBLE
        shareMenuOpenListener?.onMenuClosed()
    }

    // Closes the menu through the share button before notifying the listener
    private fun onFilesClicked(){
        fabShareMenu.performClick()
        shareActionListener?.onFilesSelected()
    }

    private fun inflateLayout(context: Context){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_chat_share, this)
    }



    private fun onGalleryClicked(){
        fabShareMenu.performClick()
        shareActionListener?.onGallerySelected()
    }

    /**
     * Example: from closed, openMenu runs and fires onMenuOpened while menuVisible is still false,
     * then the flag becomes true and onMenuToggled fires. A listener calling isMenuVisible inside
     * onMenuOpened therefore sees false.
     */
    private fun toggleMenu(){
        if(menuVisible){
            closeMenu()
        }
        else{
            openMenu()
        }
        menuVisible = !menuVisible
        shareActionListener?.onMenuToggled()
    }

    private fun openMenu(){
        fabGallery.visibility = View.VISIBLE
        fabFiles.visibility = View.VISIBLE
        fabGallery.isClickable = true
        fabFiles.isClickable = true
        fabShareMenu.startAnimation(fabAnimationRotateAntiClock)
        fabFiles.startAnimation(fabAnimationScaleOut)
        fabGallery.startAnimation(fabAnimationScaleOut)
        shareMenuOpenListener?.onMenuOpened()
    }

    /**
     * Goes through the share button's click rather than closeMenu, so the flag flips and both
     * listeners hear of it as for a user tap. When the menu is already closed nothing happens.
     */
    fun collapseMenu(){
        if(menuVisible){
            fabShareMenu.performClick()
        }
    }

    fun isMenuVisible() = menuVisible

    /**
     * Runs once this view and its children are inflated from XML. Until then the lateinit buttons
     * and animations are unset, and any call touching them throws. Both menu buttons share the
     * same Animation objects.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        fabShareMenu = findViewById(R.id.fab_view_chat_share_menu)
        fabFiles = findViewById(R.id.fab_view_chat_share_files)
        fabGallery = findViewById(R.id.fab_view_chat_share_galery)
        fabAnimationScaleOut = AnimationUtils.loadAnimation(context, R.anim.fab_scale_out)
        fabAnimationScaleIn = AnimationUtils.loadAnimation(context, R.anim.fab_scale_in)
        fabAnimationRotateClock = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_clock_45)
        fabAnimationRotateAntiClock = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_anticlock_45)
        fabShareMenu.setOnClickListener{
            this@ChatShareView.toggleMenu()
        }
        fabFiles.setOnClickListener {
            this@ChatShareView.onFilesClicked()
        }
        fabGallery.setOnClickListener {
            this@ChatShareView.onGalleryClicked()
        }
    }

    /**
     * Sets only the flag, with no visibility, clickability, animation or listener calls, so the
     * next share click acts on the value given here.
     */
    fun setMenuVisible(visible : Boolean){
        menuVisible = visible
    }

    /**
     * An overload taking a ShareActionListener; it replaces any earlier one and leaves the View's
     * own click listener alone.
     */
    fun setOnClickListener(listener : ShareActionListener){
        shareActionListener = listener
    }

    fun setOnShareMenuOpenListener(listener : ShareMenuOpenListener){
        shareMenuOpenListener = listener
    }

    /**
     * onMenuToggled fires after every share button click, including those made by collapseMenu and
     * by the two menu buttons.
     */
    interface ShareActionListener{
        fun onFilesSelected()
        fun onGallerySelected()
        fun onMenuToggled()
    }

    interface ShareMenuOpenListener{
        fun onMenuOpened()
        fun onMenuClosed()
    }
}
