/*
 * Builds the WebView screen in onCreate, wires the bridge, then loads the target page. Methods
 * that the bridge calls from its own thread either post view work with runOnUiThread or start
 * system activities. Picker results come back through onActivityResult and are routed by request
 * code to RentrWebAppInterface. The options menu and the back key also ask that interface first. A
 * local "reloadAfterNotification" broadcast reloads the page while the screen exists.
 */
package com.elveren.rentr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.elveren.services.RegistrationIntentService;
import com.elveren.utils.Capabilities;

/**
 * The web screen: a WebView on the Rentr web app, with RentrWebViewClient as its client and
 * RentrWebAppInterface as its JavaScript interface. Bridge calls arrive on the WebView's own
 * thread, so what touches a view runs on the UI thread.
 */
public class RentrActivity extends Activity {

    public static final String EXTRA_URL = "url";

    /**
     * Request codes for startActivityForResult; they must differ so onActivityResult can tell an
     * import from a contact pick.
     */
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_CONTACT = 2;

    WebView mWebView;
    View mHUD;
    RentrWebAppInterface mWebAppInterface;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reloads a live WebView.
     */
    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mWebView.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rentr);

        Capabilities.getInstance().setContext(this);

        mWebView = findViewById(R.id.webview);
        mHUD = findViewById(R.id.hud);
        mWebAppInterface = new RentrWebAppInterface(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new RentrWebViewClient(this));
        // Added before the first loadUrl, since the page only sees the object under this global
        // name in pages loaded after it is added.
        mWebView.addJavascriptInterface(mWebAppInterface, "RentrWebAppInterface");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadReceiver, new IntentFilter("reloadAfterNotification"));

        mWebView.loadUrl(getTargetURL());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadReceiver);
        super.onDestroy();
    }

    public RentrWebAppInterface getWebAppInterface() {
        return mWebAppInterface;
    }

    /** The page that this screen opens: the "url" extra when there is one, else the home page. */
    public String getTargetURL() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        return (url != null) ? url : "https://android." + getString(R.string.rentr_domain) + "/";
    }

    public void loadUrl(final String url) {
        // From the bridge thread this posts to the UI thread; called on the UI thread it runs at
        // once.
        runOnUiThread(() -> mWebView.loadUrl(url));
    }

    public void loadData(final String html) {
        // No base URL and no history URL; the HTML is read as UTF-8.
        runOnUiThread(() -> mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null));
    }

    public void showHUD() {
        runOnUiThread(() -> mHUD.setVisibility(View.VISIBLE));
    }

    public void hideHUD() {
        runOnUiThread(() -> mHUD.setVisibility(View.GONE));
    }

    public void dismiss() {
        finish();
    }

    public void launchImportIntent(String title, String picker) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Only the photo picker narrows to images; any other picker value, null included, accepts
        // every type.
        intent.setType(RentrWebAppInterface.PICKER_PHOTO.equals(picker) ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, title), REQUEST_IMPORT);
    }

    public void launchContactPicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
    }

    public void launchNotificationRegistration() {
        startService(new Intent(this, RegistrationIntentService.class));
    }

    public void launchExportIntent(Uri uri, String mimetype) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimetype);
        // As with launchExternalScheme, an ActivityNotFoundException passes to the caller when
        // nothing can view the type.
        startActivity(intent);
    }

    /** ActivityNotFoundException passes to the caller. */
    public void launchExternalScheme(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are dropped, so the interface never hears of them; unknown
        // request codes are ignored too.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_IMPORT)
            mWebAppInterface.receiveDocumentImport(data);
        else if (requestCode == REQUEST_CONTACT)
            mWebAppInterface.receivePickedContact(data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mWebAppInterface.getMenu().configureMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null URL means the item is not one the interface built, so default handling applies.
        String url = mWebAppInterface.getMenu().processMenuItem(item);
        if (url == null)
            return super.onOptionsItemSelected(item);

        mWebAppInterface.processCommand(url);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back order: a target that the interface holds, then WebView history, then the default,
        // which finishes this screen.
        String target = mWebAppInterface.getBackTarget();
        if (target != null)
            mWebAppInterface.processCommand(target);
        else if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }
}
