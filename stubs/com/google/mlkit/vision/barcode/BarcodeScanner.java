package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ML Kit's barcode scanner: ZXing reads the image's luminance for the formats that
 * the options ask for. The task completes before it is returned.
 */
public class BarcodeScanner {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    /**
     * Only the Code 128, Code 39 and QR bits are mapped; ML Kit also reads the other formats it is
     * asked for.
     */
    BarcodeScanner(int formats) {
        List<BarcodeFormat> zxingFormats = new ArrayList<>();
        if ((formats & Barcode.FORMAT_CODE_128) != 0) zxingFormats.add(BarcodeFormat.CODE_128);
        if ((formats & Barcode.FORMAT_CODE_39) != 0) zxingFormats.add(BarcodeFormat.CODE_39);
        if ((formats & Barcode.FORMAT_QR_CODE) != 0) zxingFormats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(Runnable::run, () -> {
            List<Barcode> barcodes = new ArrayList<>();
            try {
                // Returns one barcode at most, whereas ML Kit reports every barcode it finds.
                barcodes.add(new Barcode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0,
                                image.width, image.height, false))), hints).getText()));
            } catch (NotFoundException e) {
                // No barcode in the image: an empty list.
            }
            return barcodes;
        });
    }
}
