/*
 * Shows HTML from the response's "list" string, wrapped in a UTF-8 document and loaded under a
 * local base URL. A link whose path after that base is a key of the "detail" object opens that
 * entry's HTML in a new FragmentSimplestWeb. That fragment goes first to BigContentHandler and is
 * otherwise pushed on the navigation fragment. The WebView follows any other link itself.
 */
package com.sytavex.srogen;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHead extends FragmentAbout {
    public FragmentHead(String url) {
        super(Settings.getHost() + url, "rukovodstvo", null,
                "\u00d0\u00a0\u00d1\u0192\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d0\u00b4\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00be");
    }

    public FragmentHead() {
        super(Settings.getHost() + "/rukovodstvo_new", "rukovodstvo", null,
                "\u00d0\u00a0\u00d1\u0192\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d0\u00b4\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00be");
    }

    /**
     * Set by the raw-data handler and read by downloadDone; a failed parse keeps the previous
     * value.
     */
    JSONObject _json_Response;

    @Override
    protected void handleRawData_BackgroundThread(String aResponse) {
        try {
            _json_Response = new JSONObject(aResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadDone(boolean cached) {
        if (_json_Response != null) {
            if (_json_Response.has("response")) {
                try {
                    final JSONObject r_json = _json_Response.getJSONObject("response");
                    final JSONObject details = r_json.getJSONObject("detail");
                    this._responseContent = "<!DOCTYPE html><html><head> <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"> </head><body>"
                            + r_json.getString("list") + "</body></html>";
                    this._web.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Strips the base URL, so a link such as "chief" becomes the key
                            // "chief" to look up in details.
                            url = url.replace("http://localhost/", "");

                            if (details.has(url)) {
                                try {
                                    String content = details.getString(url);

                                    EKFragment aNewFragment = new FragmentSimplestWeb(content,
                                            "\u00d0\u00a0\u00d1\u0192\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d0\u00b4\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00be");
                                    // A registered BigContentHandler listener that accepts the
                                    // fragment takes it over; otherwise it is pushed, which needs
                                    // _navigationFragment to be set.
                                    if (!BigContentHandler.handleBigContent(aNewFragment))
                                        FragmentHead.this._navigationFragment.pushFragment(aNewFragment);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Returning true stops the WebView from following the link itself.
                                return true;
                            }

                            return false;
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Relative links resolve under this base URL, and the client above strips it again
                // to find the detail key.
                this._web.loadDataWithBaseURL("http://localhost/", this._responseContent, "text/html", null, "");
            }
        }
    }
}
