package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for ML Kit's text recognizer: Debian's tesseract reads the image's luminance (as a PGM
 * file) and its TSV output gives the blocks, lines and words. The task completes before it is
 * returned; a failure of tesseract is the task's failure.
 */
public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(Runnable::run, () -> {
            File pgm = File.createTempFile("frame", ".pgm");
            try {
                try (OutputStream out = new FileOutputStream(pgm)) {
                    out.write(("P5\n" + image.width + " " + image.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(image.luminance);
                }
                Process tesseract = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) {
                    throw new IOException("tesseract exited with " + tesseract.exitValue());
                }
                return new Text(tsv);
            } finally {
                pgm.delete();
            }
        });
    }
}
