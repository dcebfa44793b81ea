/*
 * Lays out a camera preview surface inside a ViewGroup. It picks a preview size from the camera's
 * supported list and letterboxes the first child to that size's aspect ratio. The SurfaceView is
 * looked up in the activity's layout, and this object registers as its holder callback, so the
 * surface lifecycle drives the camera: on creation the camera gets the holder as its display, on
 * change the preview and autofocus start with the stored callbacks, and on destruction they stop.
 * Surface events do nothing until setCamera has stored a non-null camera, and setCamera requests
 * the measure pass that fills previewSize.
 */
package com.selrira.midapp.astdemo.gui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.util.Logger;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation") // Camera API
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * Chosen in onMeasure from supportedPreviewSizes; while it is null, onLayout falls back to the
     * full parent size, so the child fills the parent.
     */
    private Camera.Size previewSize;
    private List<Camera.Size> supportedPreviewSizes;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * The activity is used only to find the SurfaceView by its layout id; the context builds this
     * ViewGroup. The deprecated push-buffer surface type is set on the holder.
     */
    public CameraPreview(Activity activity, Context context, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;

        surfaceView = (SurfaceView) activity.findViewById(R.id.camerapreview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        // A null camera is stored but leaves the size list and layout untouched, so sizes read
        // from a previous camera stay in place.
        if (camera != null) {
            supportedPreviewSizes = camera.getParameters()
                    .getSupportedPreviewSizes();
            // Re-measure so onMeasure can pick a preview size from the new list.
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width;
        int height;

        // Only the first child is placed, and only when the bounds changed.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width2 = r - l;
            final int height2 = b - t;

            if (previewSize != null) {
                width = previewSize.width;
                height = previewSize.height;
            } else {
                width = width2;
                height = height2;
            }

            // Center the child SurfaceView within the parent.
            if (width2 * height > height2 * width) {
                final int scaledChildWidth = width * height2 / height;
                child.layout((width2 - scaledChildWidth) / 2, 0, (width2 + scaledChildWidth) / 2, height2);
            } else {
                final int scaledChildHeight = height * width2 / width;
                child.layout(0, (height2 - scaledChildHeight) / 2, width2, (height2 + scaledChildHeight) / 2);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Picks the supported size whose width/height ratio is within 0.1 of the view's and whose
        // height is nearest the view height; if none passes the ratio test, nearest height alone
        // decides. Example: a 1080x1920 view (0.5625) rejects 1280x720 (1.78) and 640x480 (1.33),
        // so the second pass takes 1280x720.
        if (supportedPreviewSizes != null) {
            Camera.Size optimalSize;
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) width / height;

            optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = height;

            // Try to find an size match aspect ratio and size
            if (supportedPreviewSizes != null) {
                for (final Camera.Size size : supportedPreviewSizes) {
                    final double ratio = (double) size.width / size.height;
                    if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                        continue;
                    }
                    // Strict less-than keeps the earliest size on ties.
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }

                // Cannot find the one match the aspect ratio, ignore the
                // requirement
                if (optimalSize == null) {
                    minDiff = Double.MAX_VALUE;
                    for (final Camera.Size size : supportedPreviewSizes) {
                        if (Math.abs(size.height - targetHeight) < minDiff) {
                            optimalSize = size;
                            minDiff = Math.abs(size.height - targetHeight);
                        }
                    }
                }
            }

            previewSize = optimalSize;
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        // With no surface there is nothing to preview into.
        if (holder.getSurface() == null) {
            return;
        }

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            requestLayout();

            camera.setParameters(parameters);
            // The preview callback is set before startPreview, and autofocus is requested only
            // once the preview is running.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (final IOException e) {
            // A failure to attach the display is logged at level 3 and not rethrown.
            Logger.logWithException(3, "IOException caused by setPreviewDisplay()", e);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        if (camera != null) {
            // Autofocus is cancelled before the preview stops; the camera itself is not released
            // here.
            camera.cancelAutoFocus();
            camera.stopPreview();
        }
    }
}
