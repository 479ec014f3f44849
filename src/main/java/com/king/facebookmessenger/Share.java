/*
 * Shares a local image to Facebook Messenger with caller-supplied metadata, launching the share
 * from the activity held by ActivityHelper.
 */
package com.king.facebookmessenger;

import android.net.Uri;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.king.core.activityhelper.ActivityHelper;

import java.io.File;

public class Share {

    public void shareImage(String imageUri, String metaData) {
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(Uri.fromFile(new File(imageUri)), "image/*").setMetaData(metaData).build();
        // 1 is the request code passed to Messenger
        MessengerUtils.shareToMessenger(ActivityHelper.getInstance().getActivity(), 1, shareToMessengerParams);
    }

}
