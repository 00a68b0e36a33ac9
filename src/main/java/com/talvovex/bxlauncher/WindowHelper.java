/*
 * An activity that takes one screenshot through MediaProjection and then closes itself. onCreate
 * starts a worker thread with its own Looper and asks the user for capture consent.
 * onActivityResult prepares the save folder, mirrors the screen into an ImageReader through a
 * virtual display, and watches both rotation and projection stop; their callbacks run on the
 * worker handler. The first frame is saved as a timestamped PNG. stopCapture then tears everything
 * down once on the worker thread, has the file scanned into the media store, posts a notification
 * that opens it, and finishes the activity. The captureState and stopping flags limit saving and
 * teardown to one pass each.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WindowHelper extends Activity {

    /**
     * Pixel size of the full display, set in setupVirtualDisplay and used by ScreenshotListener to
     * size and crop the bitmap.
     */
    private int width;
    private int height;
    private int densityDpi;

    private RotationListener orientationListener;
    private ImageReader imageReader;
    private final String logTag = "Key_event";

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private final int requestCode = 100;

    private VirtualDisplay virtualDisplay;
    private Display display;
    private int startRotation;
    /**
     * 0 until a frame has been saved, then 1, so frames that arrive later are dropped.
     */
    private int captureState = 0;

    private final String displayName = "screencap";

    private final int maxRetries = 9;
    /**
     * Ends with a slash, so fileName is simply appended to it to form the full path.
     */
    private String saveDirectory;
    private String fileName;

    /**
     * Created on the thread that runs the activity's construction, so posted work such as the
     * notification and the delayed finish runs on the main thread.
     */
    private Handler mainHandler=new Handler();
    /**
     * Assigned from the worker thread once its Looper is prepared; the projection, image and
     * teardown callbacks all run on it.
     */
    private Handler workerHandler;

    Thread workerThread;

    FileOutputStream outputStream = null;

    /**
     * Guards stopCapture, because rotation, a projection stop, a saved frame and an exception can
     * each call it.
     */
    boolean stopping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captureState = 0;
        stopping=false;
        Window window = getWindow();

        // Zero transitions make the activity appear without any animation.
        overridePendingTransition(0, 0);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FLAG_NOT_FOCUSABLE keeps this window from taking input focus; drawing the bar
        // backgrounds lets the transparent colours below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // fully transparent white
        window.setStatusBarColor(0x00FFFFFF);
        window.setNavigationBarColor(0x00FFFFFF);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        Log.i(logTag, "bxLauncher onCreate");

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // This thread runs a Looper of its own until stopCapture quits it from inside the loop.
        workerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                workerHandler = new Handler();
                Looper.loop();
            }
        };
        workerThread.start();

        // The consent screen's answer comes back through onActivityResult with this request code.
        requestScreenCapture();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // A null projection means consent was refused or cancelled; the activity then closes
            // without capturing.
            projection = projectionManager.getMediaProjection(resultCode, data);
            if (projection == null) {
                finishWithoutAnimation();
                return;
            }

            // If no storage root exists or the folder cannot be made, the method returns before
            // any display, reader or listener is set up.
            File externalStorageDirectory = Environment.getExternalStorageDirectory();

            if (externalStorageDirectory == null) {
                return;
            } else
                saveDirectory = externalStorageDirectory.getAbsolutePath() + "/DCIM/Screenshots/";

            File storeDirectory = new File(saveDirectory);
            if (!storeDirectory.exists()) {
                if (!storeDirectory.mkdirs()) {
                    return;
                }
            }

            // densityDpi is passed to the virtual display so the mirrored content renders at the
            // screen's own density.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            densityDpi = dm.densityDpi;
            display = getWindowManager().getDefaultDisplay();
            // The rotation is recorded before capture starts; RotationListener compares later
            // rotations against it.
            startRotation = display.getRotation();
            setupVirtualDisplay();
            // A rotation of the display ends the capture, since the reader was sized for the
            // orientation at start.
            orientationListener = new RotationListener(this);

            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // Stops caused by the system or the user reach stopCapture through this callback on
            // the worker handler.
            projection.registerCallback(new ProjectionStopCallback(), workerHandler);
        }
    }


    private void requestScreenCapture() {

        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, requestCode);

    }

    private class ProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            stopCapture();
        }
    }

    private void stopCapture() {
        // A second call returns at once; projection.stop() during teardown fires onStop again, and
        // this check makes that call do nothing.
        if(stopping) return;
        stopping=true;
        // Teardown order: the virtual display is released first so no new frames arrive, then the
        // listener is detached before the reader closes, and the projection stops last.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                }
                if (orientationListener != null) {
                    orientationListener.disable();
                }
                if (imageReader != null)
                    imageReader.close();
                if (projection != null) {
                    projection.stop();
                }
                // fileName was set when the frame was saved; the path joins it to the folder.
                String filepath = saveDirectory + fileName;

                // The client connects and starts scanning from its own constructor, so no
                // reference to it needs to be kept.
                MediaScanClient msc = new MediaScanClient(WindowHelper.this, new File(filepath));

                // The notification waits 500 ms on the main thread so the scan has a moment to add
                // the file to the media store, which getMediaUri queries first.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showScreenshotNotification(new File(saveDirectory + fileName), "", null);
                    }
                },500);

                if(workerThread!=null){
                    try{
                        workerThread.interrupt();
                    }catch(SecurityException se){

                    }

                }

                // This runs on the worker thread, so it quits the worker's own Looper; the fallback
                // finish and the scanner disconnect are therefore posted to the main thread.
                Looper l =  Looper.myLooper();

                if(l!=null)
                    l.quit();

                // ScreenshotListener's finally block also closes this stream; closing a
                // FileOutputStream that is already closed has no effect.
                if(outputStream!=null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        });

        // Runs on the main thread 1500 ms later, so the activity closes even if onScanCompleted
        // never arrives.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithoutAnimation();
            }
        },1500);

    }

    private void setupVirtualDisplay() {

        // getRealSize includes the system bars, so the capture covers the whole physical screen.
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        width = displaySize.x;
        height = displaySize.y;
        // A queue of two images lets acquireLatestImage drop an older frame in favour of the
        // newest one.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay(displayName, width, height,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                imageReader.getSurface(), null, workerHandler);
        // Frames are delivered on the worker thread, the same thread that tears down the reader,
        // so teardown does not overlap a frame callback.
        imageReader.setOnImageAvailableListener(new ScreenshotListener(), workerHandler);
    }

    /**
     * Zero transitions after finish() suppress the exit animation as well.
     */
    public void finishWithoutAnimation(){
        finish();
        overridePendingTransition(0,0);
    }

    private class RotationListener extends OrientationEventListener {

        RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // A slight tilt reports a new angle too; only a turned display ends the capture.
            if (display.getRotation() != startRotation)
                stopCapture();
        }
    }

    private class ScreenshotListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {

            Image image = null;
            Bitmap bitmap = null;

            try {
                // Returns the newest queued frame and releases any older one, or null if none is
                // ready.
                image = reader.acquireLatestImage();


                if (image != null) {

                    if(captureState==0) {
                        captureState = 1;

                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Example: with width 1080, pixel stride 4 and row stride 4352, the
                        // padding is 4352 − 4320 = 32 bytes, i.e. 8 pixels, so the padded bitmap
                        // is 1088 pixels wide.
                        int rowPadding = rowStride - pixelStride * width;
                        // The bitmap is widened by the padding so copyPixelsFromBuffer matches the
                        // buffer layout exactly; it is then cropped to the screen's width.
                        Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                        padded.copyPixelsFromBuffer(buffer);
                        bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
                        padded.recycle();
                        // The timestamp is to the second, in the default time zone.
                        String currentDateandTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
                        fileName = "Screenshot_" + currentDateandTime + ".png";
                        outputStream=new FileOutputStream(saveDirectory + fileName);
                        // PNG is lossless, so the quality value has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
                        // Saving one frame is the whole job, so capture ends right after the
                        // write.
                        stopCapture();
                    }
                }
            } catch (Exception e) {
                // Any failure in reading, cropping or writing also ends the capture, so the
                // activity does not wait for more frames.
                e.printStackTrace();
                stopCapture();
            } finally {
                // The cropped bitmap is recycled and the Image is closed on every path, so the
                // reader can reuse its buffer.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null) {
                    image.close();
                }
            }
        }
    }


    /**
     * Looks up the MediaStore row whose DATA column matches the file's absolute path and builds a
     * content URI from its _ID. If there is no row but the file exists, a row holding only the
     * path is inserted and its URI is returned. Otherwise the result is null.
     */
    public static Uri getMediaUri(final Context context, final File imageFile) {
        final String imagePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{imagePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imageFile.exists()) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Connects to the media scanner when constructed and scans the one file once connected. When
     * the scan completes, it disconnects and finishes the activity.
     */
    public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection scanner;
        private File file;

        public MediaScanClient(Context c, File f) {
            file = f;
            scanner = new MediaScannerConnection(c, this);
            scanner.connect();

            // After one second the connection is closed if it is still open, so it is not left
            // open when no completion arrives.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scanner!=null && scanner.isConnected()){
                        scanner.disconnect();
                    }
                }
            },1000);
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(file.getAbsolutePath(), null);

        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
            finishWithoutAnimation();
        }

    }



    /**
     * Posts a notification whose tap opens the screenshot in an image viewer; the action and bm
     * parameters are not read.
     */
    public void showScreenshotNotification(final File file, final String action, Bitmap bm){
        Uri imageUri = getMediaUri(this,file);

        // When the media store gives no URI, a FileProvider URI for the same file is used instead.
        if(imageUri==null){
            imageUri = FileProvider.getUriForFile(this,"com.talvovex.bxactions.fileprovider", file);
        }

        Log.i(logTag,"imageUri: " + imageUri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri,"image/*");
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this,0, intent, 0);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later require a channel; creating one again with the same id does not
        // add a second channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            //NotificationChannel on devices with Android 8.0
            String NOTIFICATION_CHANNEL_ID = "Id_Screenshot_1";

            NotificationChannel screenshotChannel=new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Screenshot", NotificationManager.IMPORTANCE_HIGH);
            screenshotChannel.enableVibration(true);
            // The pattern means no delay, then 250 ms of vibration, and is repeated on the builder
            // for devices that ignore channels.
            screenshotChannel.setVibrationPattern(new long[] { 0, 250 });
            notificationManager.createNotificationChannel(screenshotChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    this,NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.pref_screen_captured))
                    .setContentText(getString(R.string.pref_screen_captured_sum))
                    .setSmallIcon(R.drawable.notify)
                    .setContentIntent(pendingNotificationIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[] { 0, 250 })
                    .setAutoCancel(true);

            // A fixed id replaces the previous screenshot notification instead of stacking a new
            // one; older releases use 2222.
            notificationManager.notify(1111,notificationBuilder.build());
        }else{
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    this)
                    .setContentTitle(getString(R.string.pref_screen_captured))
                    .setContentText(getString(R.string.pref_screen_captured_sum))
                    .setSmallIcon(R.drawable.notify)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[] { 0, 250 })
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true);
            notificationManager.notify(2222,notificationBuilder.build());
        }
    }//screenshot notification


}
