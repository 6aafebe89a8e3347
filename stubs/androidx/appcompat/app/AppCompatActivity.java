// Stand-in for androidx.appcompat's AppCompatActivity, which is served only as an AAR that needs the
// Android Gradle plugin's aapt2: the framework Activity with the members that the app calls.
package androidx.appcompat.app;

import android.annotation.NonNull;
import android.app.Activity;
import android.view.View;
import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        // Uses the framework action bar, unlike androidx, which wraps the toolbar in its own
        // support action bar.
        setActionBar(toolbar);
    }

    // As androidx's: the result carries no nullable mark, so Kotlin callers get the view type.
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }
}
