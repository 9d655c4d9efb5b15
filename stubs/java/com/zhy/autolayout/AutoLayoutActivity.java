// Stand-in for the AutoLayout library's AutoLayoutActivity, which no registry serves: a plain
// Activity, since the app calls none of its own members.
package com.zhy.autolayout;

import android.app.Activity;

public class AutoLayoutActivity extends Activity {
}
