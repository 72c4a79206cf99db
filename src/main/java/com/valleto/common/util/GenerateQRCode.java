package com.valleto.common.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Draws a QR code of a text and writes it over the given file.
 */
public class GenerateQRCode {

    /**
     * The image is size pixels square, black on white, in the given format ("jpg", "png").
     */
    public static void createQRImage(File qrFile, String qrCodeText, int size, String fileType) throws WriterException, IOException {
        BitMatrix matrix = new QRCodeWriter().encode(qrCodeText, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        if (!ImageIO.write(image, fileType, qrFile)) {
            throw new IOException("No image writer for " + fileType);
        }
    }
}
