package com.google.mlkit.vision.common;

/**
 * Stands in for ML Kit's InputImage: keeps an NV21 frame's luminance, turned clockwise by the
 * given rotation so that it stands upright.
 */
public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    public final byte[] luminance;
    public final int width;
    public final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * Ignores the format and leaves the rotation unchecked, unlike ML Kit, which throws for a
     * rotation other than 0, 90, 180 or 270.
     */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        boolean sideways = rotationDegrees % 180 != 0;
        int turnedWidth = sideways ? height : width;
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx = x;
                int ty = y;
                if (rotationDegrees == 90) {
                    tx = height - 1 - y;
                    ty = x;
                } else if (rotationDegrees == 180) {
                    tx = width - 1 - x;
                    ty = height - 1 - y;
                } else if (rotationDegrees == 270) {
                    tx = y;
                    ty = width - 1 - x;
                }
                turned[ty * turnedWidth + tx] = data[y * width + x];
            }
        }
        return new InputImage(turned, turnedWidth, sideways ? width : height);
    }
}
