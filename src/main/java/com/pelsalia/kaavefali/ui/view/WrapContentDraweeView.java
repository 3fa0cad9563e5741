/*
 * A Fresco drawee view that sizes itself to the loaded image. setImageURI builds each controller
 * with one shared listener, and that listener sets the view's aspect ratio from the dimensions of
 * each image that arrives.
 */
package com.pelsalia.kaavefali.ui.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WrapContentDraweeView extends SimpleDraweeView {

    /**
     * Intermediate images also update the ratio, so a preview resizes the view before the final
     * image is set.
     */
    private final ControllerListener listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            updateViewSize(imageInfo);
        }

        @Override
        public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable animatable) {
            updateViewSize(imageInfo);
        }
    };

    /**
     * Creates a new simple Drawee view.
     */
    public WrapContentDraweeView(final Context context) {
        super(context);
    }

    /**
     * Creates a new simple Drawee view and inflate it from the XML attributes.
     */
    public WrapContentDraweeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentDraweeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(final Uri uri, final Object callerContext)
    {
        // The casts are needed because the builder's chained setters return the base builder type.
        // Passing the current controller as the old one lets Fresco reuse it when possible.
        DraweeController controller = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder)getControllerBuilder()).
                setControllerListener(listener).setCallerContext(callerContext)).
                setUri(uri).
                setOldController(getController()).build();
        setController(controller);
    }

    void updateViewSize(ImageInfo imageInfo) {
        if (imageInfo != null) {

            // The ratio is width over height as a float, so 800x600 gives about 1.333. A null
            // imageInfo leaves the current ratio unchanged.
            setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
        }
    }

}
