/*
 * Decides where each navigation goes. Known external schemes and hosts outside the configured
 * domain are handed to the activity, internal scheme commands go to the web app interface, and
 * only URLs on the domain load inside the view. Page start and finish show and hide the loading
 * HUD. A load error replaces the page with an error template that offers a link back or a reload.
 */
package com.elveren.rentr;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elveren.utils.CommandFilter;
import com.elveren.utils.FileImporter;

public class RentrWebViewClient extends WebViewClient {

    private RentrActivity mActivity;
    private String mLastURL;

    public RentrWebViewClient(RentrActivity activity) {
        mActivity = activity;
        mLastURL = null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(@SuppressWarnings("NullableProblems") WebView webView, String url) {

        // Returns true in every branch except an internal host, so the web view itself loads only
        // URLs on the configured domain.
        boolean shouldOverride = true;

        if (CommandFilter.checkKnownExternalSchemes(url)) {
            try {
                // If no app can handle the scheme, the URL is simply dropped and the page stays
                // put.
                mActivity.launchExternalScheme(url);
            } catch (ActivityNotFoundException ex) {
                // Unable to handle URL, nothing to do about it.
            }
        } else if (CommandFilter.checkKnownInternalSchemes(url)) {
            mActivity.getWebAppInterface().processCommand(url);
        } else {
            String domain[] = { mActivity.getResources().getString(R.string.rentr_domain) } ;

            if (CommandFilter.checkKnownInternalHosts(url, domain)) {
                shouldOverride = false;
            } else {
                mActivity.launchExternalScheme(url);
            }
        }

        return shouldOverride;
    }

    @Override
    public void onPageStarted(@SuppressWarnings("NullableProblems") WebView view, String url, Bitmap favicon) {
        // Recorded so that a load error can offer to reload the last URL that started.
        mLastURL = url;
        mActivity.showHUD();
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        mActivity.hideHUD();
    }

    @Override
    public void onReceivedError(@SuppressWarnings("NullableProblems") WebView view, @SuppressWarnings("UnusedParameters") int errorCode, String description, @SuppressWarnings("UnusedParameters") String failingUrl) {

        String html = FileImporter.loadTextAsset("error.html", mActivity);
        String reload = FileImporter.loadTextAsset("tag.html", mActivity);

        html = html.replace("%%TITLE%%", mActivity.getResources().getString(R.string.rentr_error_title));
        // The failure description is appended after the generic error text.
        html = html.replace("%%ERROR%%", mActivity.getResources().getString(R.string.rentr_error_introduction) + "<br><br>" + mActivity.getResources().getString(R.string.rentr_error_error) + description);
        html = html.replace("%%DISMISS%%", mActivity.getResources().getString(R.string.rentr_error_dismiss));

        // With no page ever started there is nothing to link to, so the reload placeholder is
        // emptied.
        if (mLastURL != null) {

            // Links to the previous history entry (current index minus one) when one exists,
            // otherwise to a reload of mLastURL.
            if (view.canGoBack()) {
                WebBackForwardList history = view.copyBackForwardList();
                reload = reload.replace("%%HREF%%", history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                reload = reload.replace("%%TEXT%%", mActivity.getResources().getString(R.string.rentr_error_back));
            } else {
                reload = reload.replace("%%HREF%%", mLastURL);
                reload = reload.replace("%%TEXT%%", mActivity.getResources().getString(R.string.rentr_error_reload));
            }

            html = html.replace("%%RELOAD%%", reload);

        } else {
            html = html.replace("%%RELOAD%%", "");
        }

        // The filled-in error page is shown through the activity's loadData rather than loaded as
        // a URL.
        mActivity.loadData(html);
    }

}
