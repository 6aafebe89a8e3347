// Stand-in for androidx.appcompat's Toolbar (an AAR that needs aapt2): the framework Toolbar.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs)
