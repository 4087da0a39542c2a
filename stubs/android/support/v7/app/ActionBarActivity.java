// Stand-in for the support library's ActionBarActivity (appcompat-v7 is not served):
// a FragmentActivity that hands on the framework's own action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        // Gives the framework ActionBar; appcompat's returns its own support ActionBar.
        return getActionBar();
    }
}
