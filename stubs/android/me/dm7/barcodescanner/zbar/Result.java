// Stand-in for me.dm7.barcodescanner.zbar.Result: the real scanner decodes with native libraries behind a device camera, which this host lacks.
package me.dm7.barcodescanner.zbar;

/**
 * What the camera read: the label's text and its format.
 */
public class Result {
    private final String contents;
    private final BarcodeFormat barcodeFormat;

    /**
     * Library Results start empty and are filled by setters.
     */
    public Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
