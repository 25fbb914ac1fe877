/*
 * Drives file import, multipart upload and document download end to end against App's loopback
 * server. pick asks the bridge for a chooser and answers it with a file from the cache directory.
 * submit sends an uploadMultipartForm request and waits for the page load that carries the
 * server's reply, since the upload runs off the main thread. The tests check what the server
 * received and what was published to the page, along with the upload size limit, undecodable
 * images, forms with no file and document downloads with the user's token.
 */
package com.elveren.rentr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    RentrActivity activity;

    @Before
    public void start() throws Exception {
        // Resets the recorded requests and the reply before each test.
        App.serve();
        // UploadTask drops the target URL's port, so the app is opened on the loopback server's port 80.
        activity = App.start("http://localhost/properties/1");
    }

    /** The page asks for a file, the chooser is shown, and the user picks this one. */
    private JSONObject pick(String method, File file) throws Exception {
        // The file is uploaded under the name "attachment", and the three callbackUpdate flags ask
        // the reply to carry value, strong and the class changes.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"" + method + "\",\"name\":\"attachment\",\"callback\":\"/receive/app/picked\",\"callbackUpdateValue\":true,\"callbackUpdateStrong\":true,\"callbackUpdateColour\":true}"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return App.published(activity);
    }

    private JSONObject submit() throws Exception {
        String before = App.web(activity).getLastLoadedUrl();
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"uploadMultipartForm\",\"asset\":\"/issues/new\",\"uuid\":\"u1\",\"callback\":\"/receive/app/sent\",\"form\":{\"title\":\"Leak\",\"text\":\"\"}}"));
        // The URL before the request is the baseline; any new page load means the reply has been
        // published.
        App.waitFor(() -> !App.web(activity).getLastLoadedUrl().equals(before));
        return App.published(activity);
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void importedPhotoIsReportedToThePage() throws Exception {
        JSONObject reply = pick("importPhoto", file("kitchen.jpg", new byte[10]));

        assertEquals("/receive/app/picked", reply.getString("publish"));
        assertEquals("attachment", reply.getString("name"));
        assertEquals("Photo added", reply.getString("value"));
        assertTrue(reply.getBoolean("strong"));
        assertEquals("btn-warning", reply.getString("classAdd"));
        assertEquals("btn-primary", reply.getString("classRemove"));
    }

    @Test
    public void formWithAFileIsUploadedAndTheReplyPublished() throws Exception {
        // The server's reply adds validation_errors and redirect, which should come back to the
        // page as validationErrors and redirect.
        App.reply = body -> "[{\"received\":" + JSONObject.quote(body) + ",\"validation_errors\":{\"title\":\"too short\"},\"redirect\":\"/issues\"}]";
        pick("importDocument", file("notes.txt", "damp in hall".getBytes()));
        JSONObject reply = submit();

        // The form goes to the asset's path with "/json" appended.
        assertTrue(App.received.get(0).startsWith("/issues/new/json "));
        assertEquals("/receive/app/form_validation", reply.getString("publish"));
        assertEquals("u1", reply.getString("uuid"));
        assertEquals("too short", reply.getJSONObject("validationErrors").getString("title"));
        assertEquals("/issues", reply.getString("redirect"));
        String received = reply.getJSONObject("response").getString("received");
        assertTrue(received.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nLeak\r\n"));
        // The empty text field is sent carrying the picked file's name.
        assertTrue(received.contains("name=\"text\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nnotes.txt\r\n"));
        // The file part takes its name from the request, its type from the extension and its bytes
        // unchanged.
        assertTrue(received.contains("name=\"attachment\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\ndamp in hall\r\n"));
    }

    @Test
    public void largeImageIsSentAsJpegWithinTheLimitAndLargeFileIsLeftOut() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        File photo = new File(activity.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick("importPhoto", photo);
        submit();
        String body = App.received.get(0);
        // The header keeps image/png from the file name, while the data after it is the
        // recompressed JPEG.
        assertTrue(body.contains("filename=\"wall.png\"\r\nContent-Type: image/png\r\n\r\n\u00ff\u00d8\u00ff"));
        // The whole body, counted one char per byte, may exceed the limit by at most 2000 for the
        // headers and form fields.
        assertTrue(body.length() < activity.getResources().getInteger(R.integer.max_upload_size) + 2000);

        File big = new File(activity.getCacheDir(), "survey.pdf");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // A file one byte over the limit, made by setting its length.
            out.setLength(activity.getResources().getInteger(R.integer.max_upload_size) + 1);
        }
        pick("importDocument", big);
        submit();
        // The second request goes out without any file part, and a toast tells the user why.
        assertFalse(App.received.get(1).contains("filename="));
        assertEquals("The file is too large to upload.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undecodableImageIsReportedUnread() throws Exception {
        // Makes Robolectric's bitmap decoding fail on bad data, so the photo cannot be read.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick("importPhoto", file("broken.jpg", "not a photo".getBytes()));
        assertEquals("/receive/app/form_validation", submit().getString("publish"));
        // The page still gets form_validation, but nothing reaches the server.
        assertTrue(App.received.isEmpty());
        assertEquals("The file could not be read.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formWithoutAFileIsLeftToThePage() throws Exception {
        // No file has been picked and no callback is given, so the page is told to submit the form
        // itself.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"uploadMultipartForm\",\"asset\":\"/issues/new\",\"form\":{}}"));
        assertEquals("/receive/app/form_submit", App.published(activity).getString("publish"));
        assertTrue(App.received.isEmpty());
    }

    @Test
    public void documentIsDownloadedWithTheTokenAndOpened() throws Exception {
        App.reply = body -> "%PDF " + body;
        // Signs in with token t0k; the sign-in also starts the registration service, whose start
        // is taken off Robolectric's queue here.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"serverEvent\",\"event\":\"didLoginUser\",\"token\":\"t0k\",\"user\":7,\"asset\":\"http://localhost/device\"}"));
        shadowOf(activity).getNextStartedService();
        String download = "{\"method\":\"downloadDocument\",\"asset\":\"http://localhost/documents/3\",\"name\":\"lease.pdf\"}";

        App.js(() -> activity.getWebAppInterface().requestAction(download));
        Intent[] viewer = new Intent[1];
        App.waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The file is saved under a Rentr directory with the requested name, and its type follows
        // from ".pdf".
        assertTrue(viewer[0].getData().getPath().endsWith("/Rentr/lease.pdf"));
        // The echoed body shows that the download request carried only the token as its form.
        assertEquals("%PDF token=t0k", new String(Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath())));

        App.reply = body -> "%PDF v2 " + body;
        App.js(() -> activity.getWebAppInterface().requestAction(download));
        App.waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Downloading the same name again overwrites the saved file with the new content.
        assertEquals("%PDF v2 token=t0k", new String(Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath())));

        // Nothing listens on port 1, so the download fails and the error toasts appear.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"downloadDocument\",\"asset\":\"http://localhost:1/documents/4\",\"name\":\"plan.pdf\"}"));
        App.waitFor(() -> ShadowToast.showedToast("The file could not be saved."));
        assertTrue(ShadowToast.showedToast("Error: "));
    }
}
