package navigation

import android.view.MenuItem

interface NavigationItemSelectedListener {
    fun onNavigationItemSelected(item: MenuItem)
}
