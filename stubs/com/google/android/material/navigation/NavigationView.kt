// Stand-in for material's NavigationView (an AAR that needs aapt2): lists the items of its app:menu,
// a row each with the item's id, and hands a tapped item to its listener.
package com.google.android.material.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

class NavigationView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    interface OnNavigationItemSelectedListener {
        /**
         * Returns nothing here, unlike material's listener, which returns a Boolean saying whether
         * the item is shown as selected.
         */
        fun onNavigationItemSelected(item: MenuItem)
    }

    private var listener: OnNavigationItemSelectedListener? = null

    init {
        orientation = VERTICAL
        val menu = PopupMenu(context, this).menu
        (0 until attrs.attributeCount).firstOrNull { attrs.getAttributeName(it) == "menu" }
            ?.let { MenuInflater(context).inflate(attrs.getAttributeResourceValue(it, 0), menu) }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            addView(TextView(context).apply {
                id = item.itemId
                text = item.title
                textSize = 18f
                setPadding(48, 36, 48, 36)
                setOnClickListener { listener?.onNavigationItemSelected(item) }
            })
        }
    }

    fun setNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener) {
        this.listener = listener
    }
}
