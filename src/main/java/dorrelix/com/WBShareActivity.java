/*
 * Subclasses the Umeng Weibo share-callback activity without adding or overriding any behaviour.
 */
package dorrelix.com;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
