// Stand-in for Umeng's share SDK, which no registry serves: the share platforms, with their apps' packages.
package com.umeng.socialize.bean;

/**
 * Four platforms only; Umeng's own enum has many more, FACEBOOK among them.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    SINA("com.sina.weibo");

    public final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }
}
