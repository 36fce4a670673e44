/*
 * Shows HTML taken from a JSON response in a WebView. A live or cached response is parsed and
 * handed to the extractor only when it has a "response" key, and the text it returns is kept in
 * _responseContent. downloadDone then loads that text into the WebView. Cached data takes the same
 * parse and then calls downloadDone(true).
 */
package com.sytavex.srogen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAbout extends FragmentWeb {
    protected String _title = "";
    HtmlExtractor _extractor = null;

    public FragmentAbout(String url, String cache, HtmlExtractor anExtractor, String aTitle) {
        super(url, cache);
        _title = aTitle;
        _extractor = anExtractor;
    }

    public interface HtmlExtractor {
        public String getContentFromResponse(JSONObject aJson) throws JSONException;
    }

    /**
     * The default extractor returns the "response" value as a string; getString throws
     * JSONException if that value is absent.
     */
    public static HtmlExtractor DefaultExtractor() {
        return new HtmlExtractor() {
            @Override
            public String getContentFromResponse(JSONObject aJson) throws JSONException {
                return aJson.getString("response");
            }
        };
    }

    /**
     * Starts empty, so downloadDone loads an empty page when nothing was parsed; a failed parse
     * keeps whatever content was there before.
     */
    String _responseContent = "";

    @Override
    protected void handleRawData_BackgroundThread(String aResponse) {

        try {
            JSONObject json = new JSONObject(aResponse);
            if (json != null) {
                if (json.has("response")) {
                    _responseContent = _extractor.getContentFromResponse(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(FragmentAbout.class.toString(), "response for url: " + this.PathForRequest() + " is " + aResponse);
        }
    }

    @Override
    protected void processCachedData(String cachedResponse) {
        this.handleRawData_BackgroundThread(cachedResponse);
        this.downloadDone(true);
    }

    @Override
    public void downloadDone(boolean cached) {
        if (_responseContent != null) {
            _web.loadDataWithBaseURL(null, _responseContent, "text/html", "UTF-8", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root_view = inflater.inflate(R.layout.fragment_web, null);

        _web = (WebView) root_view.findViewById(R.id.webView);
        _loadingView = root_view.findViewById(R.id.loadingView);
        // The loading view is hidden at once, and this class never shows it again.
        if (_loadingView != null)
            _loadingView.setVisibility(View.GONE);

        setTitle(_title);
        return root_view;
    }
}
