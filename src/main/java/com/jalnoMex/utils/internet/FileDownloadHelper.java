/*
 * Downloads a URL over HTTPS and reports the HTTP status code. The session cookie and an optional
 * auth token go on the request before any response header is read. A JSON reply is parsed and
 * logged without saving anything. Any other reply with status 200 is streamed into a file under
 * saveDir. Its name comes, in order of precedence, from save_file_path, then the
 * Content-Disposition filename, then the last URL segment.
 */
package com.jalnoMex.utils.internet;

import android.util.Log;

import com.jalnoMex.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadHelper {
    /**
     * Chunk size for the copy loop; a 10,000-byte body is read in at most three chunks of up to
     * 4096 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Returns the server's status code, or 404 without reading anything when the server states a
     * Content-Length of zero; an empty token sends no X-Auth-Token header.
     */
    public static int downloadFile(String fileURL, String saveDir, String token, String save_file_path)
            throws IOException, JSONException {
        URL url = new URL(fileURL);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
        String fileName = "";
        String savedFileName = "";
        String disposition = "";
        String contentType = "";
        httpConn.setRequestMethod("GET");
        httpConn.setUseCaches(false);

        if (NetRequest.Session != null) {
            // NetRequest.Session is sent as the USERSESSION cookie whenever it is set.
            httpConn.setRequestProperty("Cookie", "USERSESSION=" + NetRequest.Session);
        }

        if (!token.isEmpty()) {
            httpConn.setRequestProperty("X-Auth-Token", token);
        }

        // Reading the first header opens the connection, so every request property must already be
        // set above; setting one afterwards makes HttpURLConnection throw IllegalStateException.
        disposition = httpConn.getHeaderField("Content-Disposition");
        contentType = httpConn.getContentType();
        int contentLengthInt  = httpConn.getContentLength();
        int responseCode = httpConn.getResponseCode();

        // getContentLength returns -1 when the length is unknown, so only an explicit zero takes
        // this early return; -1 goes on to the normal handling.
        if (contentLengthInt == 0) { // no content
            httpConn.disconnect();
            return 404;
        }

        // The match is exact, so "application/json; charset=utf-8" falls through to the file
        // branch and is saved to disk.
        if ("application/json".equals(contentType)) {
            String response = "ExecuteRequest: GET request not worked";
            if (responseCode == HttpsURLConnection.HTTP_OK) { // 200
                // read the response
                InputStream inputStream = httpConn.getInputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream));
                String inputLine;
                StringBuffer resposeData = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    resposeData.append(inputLine);
                }
                in.close();

                JSONObject returnResponse = new JSONObject(resposeData.toString());
                ResultRequest result = new ResultRequest(returnResponse);
                // ResultRequest wraps the parsed object, and only its getData() text is logged; on
                // a non-200 reply the default message is logged instead.
                response = result.getData().toString();
            }
            Log.d("File downloading", response);
            httpConn.disconnect();
        } else {
            if (responseCode == HttpsURLConnection.HTTP_OK) { // 200
                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    // Skips the 9 characters of "filename=", takes the value up to the next ';'
                    // without its quotes. getName keeps only the last path part, so "a/b.txt"
                    // becomes "b.txt".
                    if (index > 0) { fileName = new File(disposition.substring(index + 9).split(";")[0].replace("\"", "").trim()).getName(); }
                } else {
                    int indexEnd = fileURL.lastIndexOf("/");
                    fileName = fileURL.substring(indexEnd + 1, fileURL.length());
                }

                final String WAYBILL_EXTENSION = ".jalnomex";
                // Any name containing the extension is replaced, so "route.jalnomex" becomes the
                // current date followed by "_wayBill.json".
                if (fileName.contains(WAYBILL_EXTENSION)){ // it is waybill
                    fileName = AppUtils.currentDate().trim() + "_wayBill.json";
                }

                // A caller-supplied path takes precedence over the name found from the header or
                // URL.
                if (save_file_path.equals("")){
                    save_file_path = fileName;
                }

                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();
                String saveFilePath = saveDir + File.separator + save_file_path;

                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 only at end of stream, and each write copies just the bytesRead
                // bytes actually filled in this pass.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();
                Log.d("File downloading", "File downloaded");
                // Set only after a successful save, so the log below shows an empty name for JSON
                // or non-200 replies.
                savedFileName = save_file_path;
            } else {
                Log.d("File downloading", "No file to download. Server replied HTTP code: " + responseCode);
            }
            httpConn.disconnect();
        }

        Log.d("File downloading", "Content-Type = " + contentType);
        Log.d("File downloading", "Content-Disposition = " + disposition);
        Log.d("File downloading", "Content-Length = " + contentLengthInt);
        Log.d("File downloading", "fileName = " + savedFileName);

        return responseCode;
    }

}
