/*
 * Bridges JavaScript in the web view to native actions: the page calls requestAction with a JSON
 * request, which is parsed and dispatched by its method name to downloads, document or photo
 * imports, multipart uploads, contact picking, server events, capability queries, logout and the
 * loading HUD. Results return to the page through publish, which fills a script template with a
 * path and a JSON response and loads it through the activity. Imports and uploads share one
 * FileFormSubmission: an import request records the input, the picker result later adds the file
 * path through receiveDocumentImport, and an upload request then reads that state on a background
 * task. Back and menu setups are stored for the activity to query.
 */
package com.elveren.rentr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elveren.utils.BitmapHelper;
import com.elveren.utils.Capabilities;
import com.elveren.utils.CommandFilter;
import com.elveren.utils.ContactPickerManager;
import com.elveren.utils.FileFormSubmission;
import com.elveren.utils.FileImporter;
import com.elveren.utils.MenuObject;
import com.elveren.utils.MultipartUtility;
import com.elveren.utils.PostManager;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentrWebAppInterface {

    RentrActivity           mActivity;
    MenuObject              mBack;
    MenuObject              mMenu;
    /**
     * Holds the pending import input, the picked file and the submit action across separate calls.
     * It is cleared only after an upload ends with no IO error and no oversized file.
     */
    FileFormSubmission      mFileSubmission;
    /**
     * Kept from a pickContact request so that receivePickedContact, called later with the picker
     * result, knows which callback to publish to.
     */
    RentrJavascriptBridge   mContactRequest;

    public RentrWebAppInterface(RentrActivity activity) {
        mActivity = activity;
        mBack = new MenuObject();
        mMenu = new MenuObject();
        mFileSubmission = new FileFormSubmission();
    }

    @JavascriptInterface
    public void backSetup(String backdata) {
        // getBackTarget later returns the first command stored here.
        mBack.setup(backdata);
    }

    @JavascriptInterface
    public void menuSetup(String menudata) {
        // The options menu is rebuilt only when MenuObject.setup returns true.
        if (mMenu.setup(menudata))
            mActivity.invalidateOptionsMenu();
    }

    @JavascriptInterface
    public void dismiss() {
        mActivity.dismiss();
    }

    @JavascriptInterface
    public void requestAction(String request) {


        // Gson maps the JSON fields onto RentrJavascriptBridge. Switching on a null String throws
        // NullPointerException, so a request must carry a method, and a serverEvent request must
        // also carry an event.
        RentrJavascriptBridge response = new Gson().fromJson(request, RentrJavascriptBridge.class);

        switch (response.getMethod()) {

            case "downloadDocument":
                // The download runs off the UI thread. The task shows the HUD before it starts and
                // opens the saved file when it finishes.
                new DownloadTask().execute(response);
                break;

            case "importDocument":
                // Only the input request is stored here. The file path arrives later through
                // receiveDocumentImport once the picker returns.
                mFileSubmission.setInput(response);
                mActivity.launchImportIntent(mActivity.getResources().getString(R.string.rentr_import_title), PICKER_DOCUMENT);
                break;

            case "importPhoto":
                mFileSubmission.setInput(response);
                mActivity.launchImportIntent(mActivity.getResources().getString(R.string.rentr_import_title), PICKER_PHOTO);
                break;

            case "uploadMultipartForm":
                mFileSubmission.setSubmit(response);
                // With a stored input action the file is sent by a background task. Without one no
                // upload runs, and receiveSubmit publishes to the page at once.
                if (mFileSubmission.hasInputAction())
                    new UploadTask().execute(mFileSubmission);
                else
                    receiveSubmit();
                break;

            // Accepted, but no action is taken.
            case "setupReminder":
                break;

            case "pickContact":
                mContactRequest = response;
                mActivity.launchContactPicker();
                break;

            case "serverEvent":
                switch (response.getEvent()) {
                    case "didRegisterUser":
                    case "didLoginUser":
                        // Registration and login both hand the request to PostManager before
                        // notification registration starts. didUpdateUser and all other events are
                        // ignored.
                        PostManager.getInstance().receiveSetupAction(response);
                        mActivity.launchNotificationRegistration();
                        break;
                    case "didUpdateUser":
                        break;
                    default:
                        break;
                }
                break;

            case "requestCapabilities":
                receiveCapabilities(response);
                break;

            case "requestLogout":
                // Logout passes null to PostManager's setup first, then loads the asset URL
                // carried by the request.
                PostManager.getInstance().receiveSetupAction(null);
                mActivity.loadUrl(response.getAsset());
                break;

            case "showPageLoading":
                mActivity.showHUD();
                break;

            case "hidePageLoading":
                mActivity.hideHUD();
                break;

            default:
                // Unsupported request, ignore.
                break;
        }

    }

    /**
     * Only the dismiss command acts among internal scheme URLs. Any other URL is loaded only when
     * CommandFilter.sanitiseURL, checked against the single configured domain, returns a non-null
     * result.
     */
    public void processCommand(String url) {

        // Special commands go here. Nice and easy.
        if (CommandFilter.checkKnownInternalSchemes(url)) {
            switch (url) {
                case CommandFilter.COMMAND_DISMISS:
                    mActivity.dismiss();
                    break;
                default:
                    break;
            }

        } else {
            String domain[] = { mActivity.getResources().getString(R.string.rentr_domain) } ;
            String sanitised = CommandFilter.sanitiseURL(url, domain);
            if (sanitised != null)
                mActivity.loadUrl(sanitised);
        }
    }

    /**
     * A null response is replaced by an empty one, so the callback alone is sent. The callback is
     * stored inside the response as its publish target. In the publish.js text, %%PUBLISH%%
     * becomes /receive/app and %%VALUE%% becomes the Gson JSON of the response, and the result is
     * passed to the activity's loadUrl.
     */
    public void publish(String callback, RentrJavascriptResponse response) {

        if (response == null)
            response = new RentrJavascriptResponse();

        response.setPublish(callback);

        String publishCommand = FileImporter.loadTextAsset("publish.js", mActivity);
        publishCommand = publishCommand.replace("%%PUBLISH%%", "/receive/app");
        publishCommand = publishCommand.replace("%%VALUE%%", new Gson().toJson(response, RentrJavascriptResponse.class));

        mActivity.loadUrl(publishCommand);

    }

    public void publish(String callback) {
        publish(callback, null);
    }

    /**
     * Answers requestCapabilities with the full capability set, on the callback the request names.
     */
    public void receiveCapabilities(RentrJavascriptBridge response) {
        RentrJavascriptResponse publish = new RentrJavascriptResponse();
        publish.setCapabilities(Capabilities.getInstance().allCapabilities());
        publish(response.getCallback(), publish);
    }

    /**
     * A null Intent publishes nothing. Name and email are read from the Bundle that
     * ContactPickerManager builds from the picker result.
     */
    public void receivePickedContact(Intent data) {
        if (data != null) {
            Bundle details = ContactPickerManager.getInstance().processData(mActivity, data);

            RentrJavascriptResponse publish = new RentrJavascriptResponse();
            publish.setName(details.getString("name"));
            publish.setEmail(details.getString("email"));

            publish(mContactRequest.getCallback(), publish);
        }
    }

    public void receiveDocumentImport(Intent data) {

        if (data != null) {

            // The picked content URI is resolved to a file path. A null Intent or an unresolved
            // path leaves the submission unchanged and publishes nothing.
            String path = FileUtils.getPath(mActivity, data.getData());

            if (path != null) {
                mFileSubmission.setFilePath(path);
                // The file name is the last path segment, so a path of /storage/Download/lease.pdf
                // gives lease.pdf.
                mFileSubmission.setFileName(Uri.parse(path).getLastPathSegment());

                RentrJavascriptResponse publish = new RentrJavascriptResponse();
                publish.setName(mFileSubmission.getInputName());
                publish.setStrong(mFileSubmission.getDisplayStrong());
                publish.setClassAdd(mFileSubmission.getDisplayCSSAdd());
                publish.setClassRemove(mFileSubmission.getDisplayCSSRemove());
                // The display value depends on which import method stored the input: document,
                // photo or anything else each get their own string.
                if (mFileSubmission.getDisplayUpdateValue()) {
                    switch (mFileSubmission.getInputActionMethod()) {
                        case "importDocument":
                            publish.setValue(mActivity.getResources().getString(R.string.rentr_added_file));
                            break;
                        case "importPhoto":
                            publish.setValue(mActivity.getResources().getString(R.string.rentr_added_photo));
                            break;
                        default:
                            publish.setValue(mActivity.getResources().getString(R.string.rentr_added_item));
                            break;
                    }
                }

                // The reply goes to the callback of the import request, not the submit request.
                publish(mFileSubmission.getInputActionCallback(), publish);
            }

        }
    }

    public void receiveSubmit() {
        publish("/receive/app/form_submit");
    }

    /**
     * Posts the body built by PostManager to the asset URL and streams the reply into a file under
     * a Rentr folder. On success the file is handed to an export intent. Every failure path
     * returns null instead.
     */
    public class DownloadTask extends AsyncTask<RentrJavascriptBridge, Void, File> {

        @Override
        protected void onPreExecute() {
            mActivity.showHUD();
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_downloading_title), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected File doInBackground(RentrJavascriptBridge... params) {

            File localFile = null;

            try {

                String fileName = params[0].getName();

                URL url = new URL(params[0].getAsset());

                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setDoInput(true);
                // A POST with output enabled carries the body. getOutputStream already opens the
                // connection, so the later connect call is ignored by HttpURLConnection.
                client.setDoOutput(true);
                client.setRequestMethod("POST");

                OutputStream os = client.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(PostManager.getInstance().constructPost(null, true));
                writer.flush();
                writer.close();
                os.close();
                client.connect();

                File exportDirectory;
                // Public Documents storage is used when external storage is writable, otherwise
                // the app's private files directory. Both cases use a Rentr subfolder.
                if(FileImporter.isExternalStorageWritable()) {
                    exportDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Rentr");
                } else {
                    exportDirectory = new File(mActivity.getBaseContext().getFilesDir(), "Rentr");
                }

                // mkdirs runs only when the folder is missing, so an existing folder counts as
                // success.
                if (exportDirectory.exists() || exportDirectory.mkdirs()) {

                    // fileName comes straight from the request and may hold path segments. The
                    // check below rejects any name that resolves outside the folder.
                    localFile = new File(exportDirectory, fileName);

                    // A file kept from an earlier download of the same name is replaced.
                    if (isInsideDirectory(exportDirectory, localFile) && (localFile.exists() || localFile.createNewFile())) {

                        try (InputStream is = client.getInputStream();
                             FileOutputStream fos = new FileOutputStream(localFile)) {
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            // The connection is disconnected even if the copy throws.
                            byte[] buffer = new byte[1024];
                            int bufferLength;
                            while ((bufferLength = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, bufferLength);
                            }
                        } finally {
                            client.disconnect();
                        }

                    } else {
                        // Toasts must be shown on the UI thread, so this background method posts
                        // them with runOnUiThread.
                        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_file_export_create), Toast.LENGTH_SHORT).show());
                        localFile = null;
                    }

                } else {
                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_file_export_folder), Toast.LENGTH_SHORT).show());
                    localFile = null;
                }

            } catch (IOException e) {
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_error), Toast.LENGTH_SHORT).show());
                localFile = null;
            }

            return localFile;
        }

        /**
         * Canonical paths resolve .. and symbolic links. The trailing separator stops a sibling
         * such as RentrOld from matching a base of Rentr. A name of ../x resolves to the parent
         * folder and fails the prefix test.
         */
        private boolean isInsideDirectory(File directory, File file) throws IOException {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        @Override
        protected void onPostExecute(File result) {
            mActivity.hideHUD();
            // An empty file is treated the same as a failed download.
            if (result != null && result.length() > 0) {
                Uri uri = Uri.fromFile(result);

                String mimetype = FileImporter.getMimeType(result.getAbsolutePath());
                mActivity.launchExportIntent(uri, mimetype);

            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_file_export_save), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Builds a multipart POST to the submit asset on the target host, sending the form fields, the
     * PostManager token and the picked file. The server's reply is then published to the page.
     */
    public class UploadTask extends AsyncTask<FileFormSubmission, Void, String> {

        /**
         * Both flags are reset in onPreExecute and set on the background thread. onPostExecute
         * reads them to choose which toast to show.
         */
        IOException mFileIOException;
        Boolean mFileTooLargeWarning;

        @Override
        protected void onPreExecute() {
            mFileTooLargeWarning = false;
            mFileIOException = null;
            mActivity.showHUD();
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_uploading_title), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(FileFormSubmission... params) {

            // Default reply kept when the request fails, so onPostExecute still parses one empty
            // JSON object.
            String response = "[{}]";

            try {

                URI uri = URI.create(mActivity.getTargetURL());
                String charset = "UTF-8";
                String requestURL = uri.getScheme() + "://" + uri.getHost() + params[0].getSubmitActionAsset() + "/json";

                // Reads the shared field rather than params[0]. requestAction passes that same
                // object.
                String filepath = mFileSubmission.getFilePath();

                MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                // Submit form data.
                for (Map.Entry<String, Object> formdata : mFileSubmission.getFormData().entrySet()) {

                    if (formdata.getKey().equals("text") && formdata.getValue().equals("")) {
                        // An empty text field is sent as the file name.
                        multipart.addFormField(formdata.getKey(), Uri.parse(filepath).getLastPathSegment());
                    } else {
                        multipart.addFormField(formdata.getKey(), String.valueOf(formdata.getValue()));
                    }

                }

                // The session token from PostManager is added after all the form fields.
                multipart.addFormField("token", PostManager.getInstance().getToken());

                // max_upload is a byte limit. It is applied to the decoded bitmap for images and
                // to file length for anything else.
                int max_upload = mActivity.getResources().getInteger(R.integer.max_upload_size);

                // Attempt to compress image attachments.
                if (FileImporter.isImage(filepath)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                    if (bitmap == null)
                        throw new IOException("The image could not be decoded: " + filepath);

                    // getByteCount measures decoded pixel memory, not file size. A 1000×1000
                    // ARGB_8888 image counts as 4,000,000 bytes even when its JPEG file is far
                    // smaller.
                    if (bitmap.getByteCount() > max_upload) {
                        // The compressed stream is sent under the original file name, at the
                        // configured JPEG quality.
                        ByteArrayInputStream input = BitmapHelper.compressBitmap(bitmap, max_upload, mActivity.getResources().getInteger(R.integer.max_upload_jpeg_quality));

                        multipart.addFilePart(mFileSubmission.getInputName(), Uri.parse(filepath).getLastPathSegment(), input);
                    } else {
                        multipart.addFilePart(mFileSubmission.getInputName(), new File(filepath));
                    }
                } else {
                    File file = new File(filepath);
                    if (file.length() <= max_upload) {
                        multipart.addFilePart(mFileSubmission.getInputName(), new File(filepath));
                    } else {
                        // An oversized non-image file is left out, but the form fields are still
                        // sent.
                        mFileTooLargeWarning = true;
                    }
                }

                // All done.
                response = multipart.finish().toString();

            } catch (IOException ex) {
                // The exception is kept for onPostExecute, and the default reply is still
                // published.
                mFileIOException = ex;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            mActivity.hideHUD();

            try {

                // Process the response.
                JSONObject json = new JSONArray(response).getJSONObject(0);
                // Only the first element of the reply array is used. A reply that is not an array
                // with an object at index 0 raises JSONException, and a generic error toast is
                // shown instead of publishing.
                HashMap<String, Object> result = PostManager.jsonToMap(json);

                RentrJavascriptResponse publish = new RentrJavascriptResponse();

                // Prepare for javascript.
                String callback = mFileSubmission.getSubmitActionCallback();
                if (callback != null)
                    publish.setCallback(callback);

                publish.setCallback(mFileSubmission.getSubmitActionCallback());
                publish.setUUID(mFileSubmission.getSubmitActionUUID());

                publish.setResponse(result);

                // Validation errors?
                if (result.containsKey("validation_errors"))
                    publish.setValidationErrors(PostManager.jsonToMap(json.getJSONObject("validation_errors")));

                // Redirect?
                if (result.containsKey("redirect"))
                    publish.setRedirect(json.get("redirect").toString());

                // Published even after an IO failure or an oversized file. After an IO failure the
                // response is the empty default object.
                publish("/receive/app/form_validation", publish);

                if (mFileIOException != null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_file_upload_io), Toast.LENGTH_SHORT).show();
                } else if (mFileTooLargeWarning) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_file_upload_size), Toast.LENGTH_SHORT).show();
                } else {
                    // The submission is cleared only on full success. After an error its input,
                    // file and submit action stay set.
                    mFileSubmission.clear();
                }

            } catch (JSONException e) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rentr_error_error), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Returns the first stored back command, or null when none was set up.
     */
    public String getBackTarget() {
        if (mBack.length() > 0)
            return mBack.commandAtIndex(0);

        return null;
    }

    public MenuObject getMenu() {
        return mMenu;
    }

    /**
     * Passed to launchImportIntent so the activity can tell document and photo pickers apart.
     */
    public static final String PICKER_PHOTO = "PICKER_PHOTO";
    public static final String PICKER_DOCUMENT = "PICKER_DOCUMENT";

}
