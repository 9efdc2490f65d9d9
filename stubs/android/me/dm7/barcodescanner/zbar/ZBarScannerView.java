// Stand-in for me.dm7.barcodescanner.zbar.ZBarScannerView: the real view decodes camera frames with native libraries on a device, which this host lacks; scan() plays the camera's part.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A plain view in place of the camera preview. A read result goes to the handler only while the
 * camera is started and previewing; after a result the preview pauses until resumeCameraPreview.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private boolean cameraStarted = false;
    private boolean previewing = false;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Only these formats are read; null (never set) reads every format.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    /**
     * Preview starts at once here; the library opens the camera on a background thread first.
     */
    public void startCamera() {
        cameraStarted = true;
        previewing = true;
    }

    public void stopCamera() {
        cameraStarted = false;
        previewing = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewing = cameraStarted;
    }

    // No camera here, so no light and no focus to set.
    public void setFlash(boolean flag) {
    }

    public void setAutoFocus(boolean state) {
    }

    /**
     * The camera's part: reads a label with the given text and format. Returns whether the result
     * was handed to the handler (camera started and previewing, a handler set, format wanted).
     */
    public boolean scan(String contents, BarcodeFormat format) {
        if (!previewing || resultHandler == null) return false;
        if (formats != null && !formats.contains(format)) return false;
        previewing = false;
        resultHandler.handleResult(new Result(contents, format));
        return true;
    }
}
