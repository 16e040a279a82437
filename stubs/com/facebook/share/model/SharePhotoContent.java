/*
 * Sends each photo's bitmap, null included, in one parcelable list under the extra "photos".
 */
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's photo content: the photos go to the share screen as the extra
 * "photos".
 */
public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public void putInto(Intent intent) {
        ArrayList<android.graphics.Bitmap> bitmaps = new ArrayList<android.graphics.Bitmap>();
        for (SharePhoto photo : photos) {
            bitmaps.add(photo.getBitmap());
        }
        intent.putParcelableArrayListExtra("photos", bitmaps);
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
