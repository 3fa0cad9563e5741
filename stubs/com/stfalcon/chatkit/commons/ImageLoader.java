/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): the callback the message list uses to
   load an avatar or picture into an ImageView; the app supplies the implementation. */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
