// Stand-in for Umeng's share SDK, which no registry serves: hands the image to the platform's app, started for
// result; UMShareAPI.onActivityResult takes its answer.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private UMImage image;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.appPackage).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(image.url));
        UMShareAPI.get(activity).pending(platform, listener);
        try {
            activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            UMShareAPI.get(activity).pending(null, null);
            listener.onError(platform, e);
        }
    }
}
