package image.pixel;

/**
 * Pixel format
 */
public enum PixelFormat {

    PIXEL_RGB(1),       // RGB  format
    PIXEL_BGR(2),       // BGR  format
    PIXEL_GRAY(3),      // Gray format
    PIXEL_RGBA(4),      // RGBA format
    PIXEL_BGRA(5);      // BGRA format

    /**
     * Codes start at 1 and differ from ordinal(); use getValue for the numeric code.
     */
    private int value;
    PixelFormat(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

}
