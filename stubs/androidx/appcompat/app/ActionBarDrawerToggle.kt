// Stand-in for androidx.appcompat's ActionBarDrawerToggle (an AAR that needs aapt2): the drawer's
// listener, with the app's placeholder menu icon on the toolbar.
package androidx.appcompat.app

import android.app.Activity
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.torbezo.genetics.R

/**
 * syncState() gives the toolbar a navigation button that opens the drawer, or closes it while it is
 * open.
 */
class ActionBarDrawerToggle(activity: Activity, private val drawerLayout: DrawerLayout, private val toolbar: Toolbar) :
    DrawerLayout.DrawerListener {
    private var open = false

    fun syncState() {
        toolbar.setNavigationIcon(R.drawable.ic_menu)
        toolbar.navigationContentDescription = "Menú"
        toolbar.setNavigationOnClickListener {
            // Chooses by a flag that the drawer callbacks keep, unlike androidx, which asks the
            // DrawerLayout whether the start drawer is visible.
            if (open) drawerLayout.closeDrawers() else drawerLayout.openDrawer(Gravity.START)
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        open = true
    }

    override fun onDrawerClosed(drawerView: View) {
        open = false
    }
}
