/*
 * Button handler bound to one DownloadFileTask. The positive button opens that task's downloaded
 * file, and any other button just lets the dialog close.
 */
package com.selrira.midapp.astdemo.util;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

    final DownloadFileTask owner;

    DialogClickListener(final DownloadFileTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.owner.openDownloadedFile();
        }
    }
}
