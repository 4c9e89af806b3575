/*
 * Uploads a photo-wall picture the way the account's app would. It sends a hand-built multipart
 * POST, with the account's session key and fixed PNG bytes, to the backend's album upload
 * endpoint. It returns the url field from the data object of the JSON answer.
 */
package com.lorrelix.social.xjfad.ui.personal;

import com.lorrelix.social.xjfad.host.LocalBackend;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Account;

/** What the profile screens' tests add to MainSession's: a photo-wall picture uploaded as the account's app does. */
final class Profile {
    private Profile() {
    }

    /**
     * Decoded once when the class loads and sent as the file part of every upload.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** The account's own app uploads a photo-wall picture (image/upload_album_photo, multipart); returns its address. */
    static String uploadPhoto(LocalBackend server, Account account) throws Exception {
        // Reuses the account's session key when it has one. Otherwise it logs the account in
        // through the backend store to get a key.
        String key = account.sessionKey != null ? account.sessionKey : server.backend.store().login(account);
        HttpURLConnection c = (HttpURLConnection) new URL(server.backend.apiUrl() + "/api/image/upload_album_photo/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The boundary b0 must match the --b0 markers written below. The final --b0-- closes the
        // body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // Closing the stream ends the request body before the answer is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"session_key\"\r\n\r\n" + key
                    + "\r\n--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(PNG);
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here on an error status, so a refused upload fails the calling
        // test with an exception.
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Expects an answer shaped as {"data":{"url":...}}. Any other shape throws.
        return com.google.gson.JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("url").getAsString();
    }
}
