/*
 * The constructor opens the connection and its request stream. addFormField and addFilePart then
 * write parts in call order, and finish writes the closing boundary and reads the reply. finish
 * must come last: it closes the stream and disconnects, so an instance serves one request. Text
 * goes out in the given charset, file bytes unchanged.
 */
package com.elveren.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/**
 * Sends a multipart/form-data POST: form fields and files, then the server's reply.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * Random for each instance, so it is unlikely to occur inside any part's data.
     */
    private final String mBoundary = "===" + UUID.randomUUID() + "===";
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutput;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        mCharset = charset;
        mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // Getting the stream connects, so every header above must be set before this line.
        mOutput = mConnection.getOutputStream();
    }

    private void write(String text) throws IOException {
        mOutput.write(text.getBytes(mCharset));
    }

    public void addFormField(String name, String value) throws IOException {
        // For title "Leak" in UTF-8 this writes the boundary line, the disposition with
        // name="title", "Content-Type: text/plain; charset=UTF-8", a blank line, then Leak and
        // CRLF.
        write("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + mCharset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        try (InputStream input = new FileInputStream(uploadFile)) {
            addFilePart(fieldName, uploadFile.getName(), input);
        }
    }

    public void addFilePart(String fieldName, String fileName, InputStream input) throws IOException {
        // The type is guessed from the file name; an unknown one falls back to
        // application/octet-stream.
        String type = FileImporter.getMimeType(fileName);
        write("--" + mBoundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_FEED + LINE_FEED);

        byte[] buffer = new byte[4096];
        int bytesRead;
        // Copies 4096 bytes at a time; this overload leaves closing the input to its caller.
        while ((bytesRead = input.read(buffer)) != -1)
            mOutput.write(buffer, 0, bytesRead);

        write(LINE_FEED);
    }

    /** Ends the request and gives the server's reply; IOException when it refused it. */
    public String finish() throws IOException {
        write("--" + mBoundary + "--" + LINE_FEED);
        mOutput.close();

        // getInputStream throws for an error status, and the finally block still disconnects.
        try (InputStream reply = mConnection.getInputStream()) {
            Scanner scanner = new Scanner(reply, mCharset).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            mConnection.disconnect();
        }
    }
}
