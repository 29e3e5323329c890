/*
 * Talks to the conversion server over HttpURLConnection. For each item it reads one line from
 * "status", resolved against the server URL, and it streams the download URL into the saved path
 * while hashing it. Neither method throws a checked exception: failures are logged with
 * Crashlytics and show up as an unchanged item, a smaller count or false. Items are changed in
 * place, so callers must write them back through ConversionDao to keep the results.
 */
package storage.files.helper.util;

import android.content.Context;
import android.net.Uri;

import com.cyvetix.imagetoexcel.model.ConversionItem;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Client of the conversion server. An item's server URL is its output file there; the job's
 * status (RUNNING, FULL, TRIAL or FAILED) is the text "status" beside it.
 */
public class FileHelper {

    public FileHelper(Context context) {
    }

    /**
     * Sets the status of each item from the server and returns how many items answered.
     */
    public int countReadyConversions(ArrayList<ConversionItem> items) {
        int ready = 0;
        for (ConversionItem item : items) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(new URL(item.getServerUrl()), "status").openConnection();
                try {
                    // Any other response code, such as 404, leaves the item's status as it was and
                    // does not count.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Only the first line is read, then trimmed, so a body of "FULL\n" sets
                        // FULL.
                        String status = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
                        // An empty body gives null here and counts as no answer.
                        if (status != null) {
                            item.setStatus(status.trim());
                            ready++;
                        }
                    }
                } finally {
                    // Runs on every path, including the early exit and exceptions.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // A failure for one item is logged, and the loop goes on with the next one.
                Crashlytics.log("Status of " + item.getJobId() + " not read: " + e);
            }
        }
        // Equals items.size() only when every item answered; OnePollJobTest expects one unanswered
        // status to leave every row unchanged.
        return ready;
    }

    /**
     * Extension of the output file, with its dot: that of the last segment of the server URL.
     */
    public static String getOutputExtension(ConversionItem item) {
        String name = Uri.parse(item.getServerUrl()).getLastPathSegment();
        // lastIndexOf takes the final dot, so "a.tar.xlsx" gives ".xlsx". A null name, or one
        // without a dot, gives "".
        return name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
    }

    /**
     * Fetches the download URL into the saved path and sets download path, MD5 checksum and
     * output URI. Returns false on any HTTP or I/O failure.
     */
    public boolean downloadFile(ConversionItem item) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.getDownloadUrl()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                // savedPath must already be set; new File(null) throws a NullPointerException,
                // which is not caught here.
                File file = new File(item.getSavedPath());
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The digest sees exactly the bytes that pass through in, so it matches the
                // written file. Try-with-resources closes both streams before the digest is read.
                try (InputStream in = new DigestInputStream(connection.getInputStream(), md5);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                        out.write(buffer, 0, read);
                }
                item.setDownloadPath(file.getAbsolutePath());
                // BigInteger(1, ...) treats the digest as positive, and %032x pads it with leading
                // zeros, so the result is always 32 hex characters.
                item.setChecksum(String.format("%032x", new BigInteger(1, md5.digest())));
                item.setOutputUri(Uri.fromFile(file).toString());
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Crashlytics.log("Download of " + item.getJobId() + " failed: " + e);
            return false;
        }
    }
}
