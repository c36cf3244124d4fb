/*
 * Shows a live camera preview on a SurfaceView, opening camera 0 when the surface reports its size
 * and releasing it when the surface is destroyed. surfaceChanged calls startPreview, which sets
 * focus, rotation and a preview size, resizes the view to that size and starts the preview;
 * surfaceDestroyed calls stopPreview. The previewing flag, the camera and the cached previewSize
 * are shared by both, and both are synchronized on the view so they do not interleave.
 */
package com.bridato.syncdrive.android.ui.p2p.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;

/**
 * Shows the camera preview on a surface, sized to a supported preview size that fits
 * inside the view.
 */
public class QRSurfaceView extends SurfaceView implements Camera.PreviewCallback,
        SurfaceHolder.Callback {

    /**
     * True only between a successful startPreview and the next stopPreview; it keeps the camera
     * from being opened twice.
     */
    boolean previewing;

    /**
     * Chosen once and reused on later starts, so a later view size does not pick a new one.
     */
    Camera.Size previewSize = null;

    Camera camera;

    final String logTag = QRSurfaceView.class.getSimpleName();

    public QRSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public QRSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSurface();
    }

    private void initSurface() {
        Log.d(logTag, "Initialise entered");
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Log.d(logTag, "Initialise exited");
    }

    @SuppressLint("NewApi")
    private synchronized boolean startPreview(int width, int height) {

        // Returns whether a preview is running; while one is, a repeated surfaceChanged does
        // nothing and returns true.
        try {

            if (!previewing) {

                Log.d(logTag, "Start Preview");
                camera = Camera.open(0);
                if (camera == null) {
                    Log.d(logTag, "Camera is null!!");
                    return previewing;
                }
                Camera.Parameters params = camera.getParameters();
                List<String> sfm = params.getSupportedFocusModes();
                // Focus modes are tried in a fixed preference order; if none is supported the
                // camera's default focus mode stays.
                if (sfm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    Log.d(logTag, "Focus mode is continuous video");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (sfm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(logTag, "Focus mode is continuous picture");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (sfm.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    Log.d(logTag, "Focus mode is macro");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (sfm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    Log.d(logTag, "Focus mode is continuous auto");
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                Log.d(logTag, "parameters.setPreviewSize");
                // The surface size is only a fallback, replaced below whenever a supported size
                // was picked.
                params.setPreviewSize(width, height);
                Log.d(logTag, "camera.setDisplayOrientation");
                // Rotates the preview shown on the surface by 90 degrees clockwise.
                camera.setDisplayOrientation(90);
                if (previewSize == null) {
                    Rect cRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    Iterator<Camera.Size> iterator = camera.getParameters().getSupportedPreviewSizes().iterator();

                    // Falls back to the last supported size when none fits inside the view
                    Camera.Size size = null;
                    // Takes the first size in list order strictly smaller than the view in both
                    // dimensions, e.g. 1920x1080, 1280x720, 800x480 with a 1080x1500 view gives
                    // 800x480; if none fits, the last size is kept, and an empty list leaves
                    // previewSize null.
                    while (iterator.hasNext()) {
                        size = iterator.next();
                        if(size.width < cRect.width() && size.height < cRect.height()) {
                            break;
                        }
                    }
                    previewSize = size;
                }
                if(previewSize != null) {
                    Log.d(logTag, "Setting size");
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    // The view's layout size becomes the chosen preview size in pixels.
                    lp.height = previewSize.height;
                    lp.width = previewSize.width;
                    setLayoutParams(lp);
                    params.setPreviewSize(previewSize.width, previewSize.height);
                }
                Log.d(logTag, "Setting parameters");
                camera.setParameters(params);
                // Parameters are applied before the display and callback are attached and the
                // preview started; an exception in any of these steps lands in the catch.
                camera.setPreviewDisplay(getHolder());

                camera.setPreviewCallback(this);
                Log.d(logTag, "Starting preview");

                camera.startPreview();
                Log.d(logTag, "Done");

                previewing = true;
            }
        } catch (Exception e) {
            Log.e(logTag, "startPreview", e);
            // Releases a camera that was opened but never reached previewing, so it is not left
            // held open.
            if (!previewing && camera != null) {
                camera.release();
                camera = null;
            }
        }

        return previewing;
    }

    private synchronized void stopPreview() {

        if (previewing) {
            if (camera != null) {
                // Stops frames, detaches the callback, then releases; clearing camera and flag
                // lets a later surfaceChanged open it again.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            }
            camera = null;
            previewing = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The result is ignored; a failed start is only logged inside startPreview.
        startPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
    }
}
