// Stand-in for Umeng's share SDK, which no registry serves: Weibo's share callback, a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
