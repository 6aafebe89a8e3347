// Stand-in for androidx.drawerlayout's DrawerLayout (an AAR that needs aapt2): a FrameLayout whose
// child with layout_gravity start is the drawer, hidden until it is opened.
package androidx.drawerlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class DrawerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface DrawerListener {
        fun onDrawerOpened(drawerView: View)
        fun onDrawerClosed(drawerView: View)
    }

    private val listeners = mutableListOf<DrawerListener>()

    private val drawer: View?
        get() = (0 until childCount).map { getChildAt(it) }
            .firstOrNull { ((it.layoutParams as LayoutParams).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START }

    override fun onFinishInflate() {
        super.onFinishInflate()
        drawer?.visibility = GONE
    }

    fun addDrawerListener(listener: DrawerListener) {
        listeners.add(listener)
    }

    fun openDrawer(gravity: Int) {
        // Ignores the gravity and returns quietly when there is no drawer, unlike androidx, which
        // opens the drawer of that gravity or throws.
        val view = drawer ?: return
        view.visibility = VISIBLE
        listeners.forEach { it.onDrawerOpened(view) }
    }

    fun closeDrawers() {
        val view = drawer?.takeIf { it.visibility == VISIBLE } ?: return
        view.visibility = GONE
        listeners.forEach { it.onDrawerClosed(view) }
    }
}
