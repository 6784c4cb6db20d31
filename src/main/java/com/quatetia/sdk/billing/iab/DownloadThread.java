/*
 * Thread that makes sure a file exists in a directory, downloads it over HTTP if it is missing,
 * and then passes it to a FileLoader. Bytes are first written to a name with a .cache suffix and
 * renamed to the final name only after the whole body is written. If the download fails, the
 * loader receives null and run returns without loading a second time.
 */
package com.quatetia.sdk.billing.iab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread{
    private FileLoader loader;
    private String directory;
    private String fileName;
    private String url;
    /**
     * Starts true, so any failure inside download makes run return early; it is set false only
     * after the body is flushed.
     */
    private boolean failed = true;

    public DownloadThread(String url, String directory, String fileName, FileLoader loader){
        this.fileName = fileName;
        this.url = url;
        this.directory = directory;
        this.loader = loader;
    }

    @Override
    public void run() {
        if(!fileExists(this.directory, this.fileName)){
            this.download(directory, fileName, url);
            // download has already passed null to the loader on failure, so returning here avoids
            // a second load call.
            if(failed) return;
        }

        // ensureFile returns a File object even if the rename did not produce the file, so the
        // loader gets a non-null File here.
        File file = this.ensureFile(directory, this.fileName);
        loader.load(file);

        return;
    }

    /**
     * Creates the directory and an empty file when they are absent; creation errors are printed
     * and the File is returned anyway.
     */
    private File ensureFile(String directory, String fileName){
        this.ensureDirectory(directory);
        File file = new File(directory, fileName);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    private void ensureDirectory(String directory){
        File fl = new File(directory);
        if (!fl.exists()) {
            fl.mkdirs();
        }
    }

    private boolean fileExists(String directory, String fileName){
        File file = new File(directory, fileName);
        return file.exists();
    }

    public void download(String directory, String fileName, String strUrl) {
        // The body is written under the .cache name first.
        fileName = fileName + ".cache";
        failed = true;

        URL url = null;
        HttpURLConnection con = null;
        InputStream inputStream = null;
        FileOutputStream fileOutStr = null;

        try {
            File theFile = this.ensureFile(directory, fileName);
            if(!theFile.getParentFile().exists())
                theFile.getParentFile().mkdirs();

            url = new URL(strUrl);

            con = (HttpURLConnection) url.openConnection();
            con.connect();

            con.getContentLength();

            // download the file
            inputStream = con.getInputStream();
            fileOutStr = new FileOutputStream(theFile);

            // Copies in 16 KB chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[16384];

            int count;
            while ((count = inputStream.read(data)) != -1) {
                fileOutStr.write(data, 0, count);
            }

            fileOutStr.flush();
            failed = false;

            // Strips the .cache suffix to get the final name, so icon.png.cache becomes icon.png,
            // and renames the downloaded file to it.
            File file = this.ensureFile(directory, fileName.substring(0, fileName.length() - ".cache".length()));
            theFile.renameTo(file);
        } catch (Exception e) {
            // On any error, the loader receives null instead of a file.
            loader.load(null);
            e.printStackTrace();
        }
        finally{
            // Disconnects and closes both streams whether or not the download succeeded.
            try{
                if(con != null) con.disconnect();
                if(inputStream != null) inputStream.close();
                if(fileOutStr != null) fileOutStr.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        return ;
    }
}
