/*
 * Shows a live camera preview sized to the preview's aspect ratio and, on request, turns one
 * preview frame into a rotated Bitmap for a callback. onResume, toggleCamera and resumeCamera open
 * a Camera. surfaceCreated, reached through the holder or called directly, attaches the surface
 * and frame callback, applies the torch flag, sets orientation and size, and starts the preview;
 * it does nothing while no camera is open. shot arms a flag that the next onPreviewFrame consumes,
 * and onPause releases the camera.
 */
package com.privinia.hologrampiano;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView implements Camera.PreviewCallback,SurfaceHolder.Callback {
    private static final String TAG = "CameraView";
    private Context context;
    /**
     * Null while no camera is open, such as after onPause or a failed Camera.open; the methods
     * that use it test for null first.
     */
    private Camera mCam;
    private SurfaceHolder mCamSH;
    private int layoutHeight;
    private int layoutWidth;

    /**
     * Passed straight to Camera.open as the index. toggleCamera flips it between the two facing
     * constants, and onPreviewFrame mirrors only for the front one.
     */
    private int currentCameraId = CameraInfo.CAMERA_FACING_BACK;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Set by shot and cleared by the next frame, so repeated shot calls before a frame yield a
     * single capture.
     */
    private boolean screenshot = false;
    private boolean flashEnabled = false;

    public CameraView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        mCamSH = this.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Before a camera is open nothing in this method runs, so the preview waits for a
            // later call made after an open.
            if (mCam != null) {
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mCam != null) {
            // Get camera's parameters
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            float aspect = (float) previewSize.width / previewSize.height;
            // The torch follows flashEnabled. That flag is read only here, so enableFlash takes
            // effect on the next surfaceCreated.
            if(checkFlash()){
                Camera.Parameters params = mCam.getParameters();
                if(flashEnabled){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(params);
                }
                else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(params);
                }
            }
            // Get the surface size
            int previewSurfaceWidth = getWidth();
            int previewSurfaceHeight = getHeight();

            // Set preview size
            if(getResources().getConfiguration().orientation !=  Configuration.ORIENTATION_LANDSCAPE) {
                mCam.setDisplayOrientation(90);
                layoutHeight = previewSurfaceHeight;
                layoutWidth = (int) (previewSurfaceHeight / aspect);

            }
            else{
                mCam.setDisplayOrientation(0);
                layoutWidth = previewSurfaceWidth;
                layoutHeight = (int) (previewSurfaceWidth / aspect);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutWidth,layoutHeight);
            lp.topMargin = 0;
            lp.bottomMargin = 0;

            // The buffer and the view both take the computed size, so the preview is not
            // stretched.
            this.getHolder().setFixedSize(layoutWidth, layoutHeight);
            this.setLayoutParams(lp);
            Log.d("eee","set size "+layoutWidth+"x"+layoutHeight);
            // Start showing camera
            mCam.startPreview();
        }
    }
    /**
     * Reports whether the device has any flash at all, not whether the currently open camera has
     * one.
     */
    public boolean checkFlash(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    /**
     * Only stores the flag; a following resumeCamera makes surfaceCreated apply it.
     */
    public void enableFlash(boolean s){
        flashEnabled = s;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    private void surfaceCreated() {
        this.surfaceCreated(mCamSH);
    }

    private CameraViewCallback callback = null;

    public void setCallback(CameraViewCallback clb){
        callback = clb;
    }

    public void shot(){
        screenshot = true;
    }

    /**
     * The frame callback is cleared before stop and release so no frame reaches a released camera.
     * If Camera.open throws, mCam stays null and the setup that follows does nothing.
     */
    public void toggleCamera() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        if(currentCameraId==CameraInfo.CAMERA_FACING_BACK)
            currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
        else
            currentCameraId = CameraInfo.CAMERA_FACING_BACK;
        try {
            mCam = Camera.open(currentCameraId);
        }
        catch (Exception e){

        }
        surfaceCreated();
    }


    /**
     * Same release-and-reopen sequence as toggleCamera but keeps currentCameraId, restarting the
     * preview so a changed flash flag applies.
     */
    public void resumeCamera() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
        if(currentCameraId==CameraInfo.CAMERA_FACING_BACK)
            currentCameraId = CameraInfo.CAMERA_FACING_BACK;
        else
            currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
        try {
            mCam = Camera.open(currentCameraId);
        }
        catch (Exception e){

        }
        surfaceCreated();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera){
        if(screenshot){
            screenshot = false;
            Camera.Parameters parameters = camera.getParameters();
            // NV21 is the default preview format; a 1280x720 frame holds 1280*720*3/2 = 1,382,400
            // bytes.
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            // Encoding the whole frame to JPEG lets BitmapFactory decode it into an RGB bitmap.
            yuvimage.compressToJpeg(rect, 100, outstr);

            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Both cameras turn 90 degrees to match the portrait display, and the front image is
            // also mirrored.
            if(currentCameraId==CameraInfo.CAMERA_FACING_BACK)
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options),90,false);
            else
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options),90,true);

            // Stretches to the view size, ignoring aspect ratio; skipped while the view has no
            // size.
            if(getWidth()>0 && getHeight()>0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }

            if(callback!=null && cam_bmp!=null){
                callback.OnShot(cam_bmp);
            }
        }
    }

    public Bitmap cam_bmp = null;

    /**
     * The mirror is pre-applied, so flipping happens before the turn; with angle 90 a 1280x720
     * source comes back 720x1280.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
        Matrix matrix = new Matrix();
        if(flip)
            matrix.preScale(-1.0f, 1.0f);
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void onPause(){
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }
    /**
     * Only opens the camera; the preview waits for surfaceCreated, and a failed open leaves mCam
     * null.
     */
    public void onResume(){
        try {
            mCam = Camera.open(currentCameraId);
        }
        catch (Exception e){
        }
    }
    public void open(){
        this.surfaceCreated();
    }
    /**
     * Applies at the next open; with one camera the id is left unchanged.
     */
    public void setFrontCamera(){

        if (Camera.getNumberOfCameras() <= 1){
        }
        else {
            this.currentCameraId = CameraInfo.CAMERA_FACING_FRONT;
        }
    }
    /**
     * Receives each capture from onPreviewFrame, never a null bitmap.
     */
    public interface CameraViewCallback{
        void OnShot(Bitmap bmp);
    }
}
