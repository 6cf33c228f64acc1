/*
 * Builds a multipart/form-data POST over HTTPS. The constructor opens the connection and sets
 * headers; addFormField and addFilePart append parts to an in-memory body; finish writes the
 * closing boundary, sends everything and returns the reply text. Parts must be added before
 * finish, and finish is called once per instance. The session held by NetRequest goes along as the
 * USERSESSION cookie.
 */
package com.jalnoMex.utils.internet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * POST-запрос multipart/form-data: поля и файлы; ответ Сервера строкой
 */
public class MultipartUtility {

    private final HttpsURLConnection connection;
    private final Charset charset;
    /**
     * A random UUID as boundary makes a clash with part content unlikely. It precedes every part
     * and, with trailing dashes, closes the body once in finish.
     */
    private final String boundary = UUID.randomUUID().toString();
    /**
     * The whole body is buffered in memory so its size is known before sending, as fixed-length
     * streaming needs; each attached file takes that much heap.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String url, String charset) throws IOException {
        this.charset = Charset.forName(charset);
        connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (NetRequest.Session != null) {
            connection.setRequestProperty("Cookie", "USERSESSION=" + NetRequest.Session);
        }
    }

    /**
     * Writes a part's preamble: the boundary line, the Content-Disposition, an optional
     * Content-Type, and the blank line that separates headers from content.
     */
    private void header(String disposition, String type) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n").getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        header("name=\"" + name + "\"", "text/plain; charset=" + charset.name());
        body.write((value + "\r\n").getBytes(charset));
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        header("name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
        body.write(Files.readAllBytes(file.toPath()));
        body.write("\r\n".getBytes(charset));
    }

    // отправляет запрос и возвращает ответ Сервера
    public String finish() throws IOException {
        body.write(("--" + boundary + "--\r\n").getBytes(charset));
        // Must be set before getOutputStream. It makes the connection send a Content-Length equal
        // to the buffered size instead of chunking.
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        // Any status other than 200 becomes an IOException carrying the code, and the reply body
        // is not read.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try {
            // The reply is decoded with the same charset used to write the request.
            return new String(connection.getInputStream().readAllBytes(), charset);
        } finally {
            connection.disconnect();
        }
    }
}
