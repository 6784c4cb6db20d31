/*
 * DownloadThread calls it with the downloaded file, or with null after a failed download;
 * subclasses override only the no-op hooks they need.
 */
package com.quatetia.sdk.billing.iab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Base class that reads a file and hands its bytes, decoded bitmap and the file itself
 * to overridable callbacks.
 */
public class FileLoader {
    /**
     * Final, so every subclass gets the same order: bytes, then bitmap, then file. A null file or
     * a read error gives null bytes and a null bitmap, yet all three hooks still run. The bitmap
     * is also null when the bytes are not a decodable image.
     */
    public final void load(File file){
        byte[] bytes = readBytes(file);

        Bitmap bitmap = null;
        if (bytes != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception exception) {
            }
        }

        onBytesRead(bytes);
        onBitmapDecoded(bitmap);
        onFileReady(file);
    }

    private byte[] readBytes(File file) {
        if (file == null) return null;

        try {
            FileInputStream is = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nbread = 0;


            // The loop stops when read returns zero or -1.
            while((nbread = is.read(data)) > 0) {
                buffer.write(data, 0, nbread);
            }

            is.close();
            buffer.close();
            return buffer.toByteArray();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void onBytesRead(byte[] bytes){}
    public void onBitmapDecoded(Bitmap bitmap){}
    public void onFileReady(File file){}
}
