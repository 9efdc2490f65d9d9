// Stand-in for me.dm7.barcodescanner.zbar.BarcodeFormat: the real scanner decodes with native libraries behind a device camera, which this host lacks.
package me.dm7.barcodescanner.zbar;

/**
 * The barcode formats the scan screens ask for, by name.
 */
public class BarcodeFormat {
    public static final BarcodeFormat UPCE = new BarcodeFormat("UPCE");
    public static final BarcodeFormat UPCA = new BarcodeFormat("UPCA");
    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");
    public static final BarcodeFormat CODABAR = new BarcodeFormat("CODABAR");
    public static final BarcodeFormat CODE39 = new BarcodeFormat("CODE39");
    public static final BarcodeFormat PDF417 = new BarcodeFormat("PDF417");
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");
    public static final BarcodeFormat CODE93 = new BarcodeFormat("CODE93");
    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128");

    /**
     * Name only; the library's formats also carry a zbar symbol id, listed in ALL_FORMATS.
     */
    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
