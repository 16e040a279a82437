package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Stand-in for the VK SDK's share dialog (sharing service): it shows the post (text, link and the
 * number of images) with Post and Cancel; VK's server is not here, so Post completes with post id 0.
 */
public class VKShareDialog extends DialogFragment {
    public String text;
    public String linkTitle;
    public String linkUrl;
    public VKUploadImage[] images;
    VKShareDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int imageCount = images == null ? 0 : images.length;
        return new AlertDialog.Builder(getActivity())
                .setMessage(text + "\n" + linkTitle + "\n" + linkUrl + "\n" + imageCount)
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVkShareComplete(0);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVkShareCancel();
                    }
                })
                .create();
    }

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        /**
         * Nothing here calls onVkShareError; the VK SDK calls it when the post fails.
         */
        void onVkShareError(VKError error);
    }
}
