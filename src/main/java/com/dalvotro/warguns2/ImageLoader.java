/*
 * Sets a drawable resource on an ImageView; the null theme means theme attributes inside the
 * drawable are not resolved.
 */
package com.dalvotro.warguns2;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader {
    private ImageLoader() {
    }

    static void setImage(final ImageView IMAGE_VIEW, final Resources RESOURCES, final int RES_ID) {
        IMAGE_VIEW.setImageDrawable(RESOURCES.getDrawable(RES_ID, null));
    }
}
