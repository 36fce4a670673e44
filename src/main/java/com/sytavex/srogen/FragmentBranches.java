/*
 * Lists branches in two stages. While _request_state is 0 it fetches the section list from host +
 * "/filials/", and setupButtons turns the first two entries into segment buttons tagged with their
 * section ids, selecting the first. Once that id is in _request_state, cacheName and
 * PathForRequest switch to that section. Section data is rendered by setupContent into the bundled
 * twotable.html and loaded into the WebView. Tapping a button stores its id and then asks for
 * cached data and a new request for that section.
 */
package com.sytavex.srogen;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBranches extends FragmentWeb {
    public FragmentBranches() {
        super("/filials/", "sections_id");
    }

    /**
     * 0 means the section list; any other value is the selected section's id, parsed from the
     * list's "id" field.
     */
    int _request_state = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root_view = inflater.inflate(R.layout.fragment_branches, null);
        this._loadingView = root_view.findViewById(R.id.loadingView);

        this._btn1 = (Button) root_view.findViewById(R.id.button1);
        this._btn2 = (Button) root_view.findViewById(R.id.button2);

        _btn1.setTag(_btn1Tag);
        _btn2.setTag(_btn2Tag);

        this._btn1.setText(_btn1Name);
        this._btn2.setText(_btn2Name);

        // Both buttons stay hidden until the list yields a section, and are made visible after
        // that. When the view is rebuilt after a section was chosen, the highlight follows the
        // stored state.
        if (_request_state == 0) {
            _btn1.setVisibility(View.GONE);
            _btn2.setVisibility(View.GONE);
        } else {
            if (_request_state == _btn1Tag) {
                _btn1.setBackgroundResource(R.drawable.segment_button_pressed);
                _btn2.setBackgroundResource(R.drawable.segment_button_normal);
            } else {
                _btn1.setBackgroundResource(R.drawable.segment_button_normal);
                _btn2.setBackgroundResource(R.drawable.segment_button_pressed);
            }
        }

        _btn1.setOnClickListener(onButtonListener);
        _btn2.setOnClickListener(onButtonListener);

        this._web = (WebView) root_view.findViewById(R.id.webView);

        this.setTitle(tabbarTitle());
        return root_view;
    }

    @Override
    public String tabbarTitle() {
        return "\u00d0\u00a4\u00d0\u00b8\u00d0\u00bb\u00d0\u00b8\u00d0\u00b0\u00d0\u00bb\u00d1\u2039";
    }

    @Override
    public int tabbarIcon() {
        return R.drawable.branches;
    }

    @Override
    public int tabbarIconSelected() {
        return R.drawable.branches_f;
    }

    Button _btn1;
    Button _btn2;

    String _btn1Name;
    String _btn2Name;

    Integer _btn1Tag;
    Integer _btn2Tag;

    View.OnClickListener onButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the section id stored by setupButtons.
            int section = (Integer) v.getTag();

            if (v == _btn1) {
                _btn1.setBackgroundResource(R.drawable.segment_button_pressed);
                _btn2.setBackgroundResource(R.drawable.segment_button_normal);
            } else {
                _btn1.setBackgroundResource(R.drawable.segment_button_normal);
                _btn2.setBackgroundResource(R.drawable.segment_button_pressed);
            }

            _request_state = section;
            // The cache lookup and the request both come after the state change, so cacheName and
            // PathForRequest already point at the tapped section.
            FragmentBranches.this.getCachedData();
            FragmentBranches.this.startRequest();
        }
    };

    /**
     * Needs a list with at least two entries; with fewer, nothing changes and _request_state stays
     * 0, and entries past the second are ignored. A missing key or non-JSON text is only logged,
     * while a non-numeric id makes parseInt throw NumberFormatException, which this method does
     * not catch.
     */
    void setupButtons(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            if (obj != null) {

                JSONObject responseObj = obj.getJSONObject("response");
                JSONArray list = responseObj.getJSONArray("list");
                if (list != null && list.length() > 1) {
                    JSONObject btn1 = list.getJSONObject(0);
                    JSONObject btn2 = list.getJSONObject(1);

                    _btn1Name = btn1.getString("name");
                    _btn2Name = btn2.getString("name");

                    _btn1Tag = Integer.parseInt(btn1.getString("id"));
                    _btn2Tag = Integer.parseInt(btn2.getString("id"));

                    _btn1.setText(_btn1Name);
                    _btn2.setText(_btn2Name);

                    _btn1.setTag(_btn1Tag);
                    _btn2.setTag(_btn2Tag);

                    // Selecting the first entry here is what moves later requests from the list to
                    // that section.
                    _request_state = (Integer) _btn1.getTag();

                    _btn1.setBackgroundResource(R.drawable.segment_button_pressed);
                    _btn2.setBackgroundResource(R.drawable.segment_button_normal);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String cacheName() {
        // Example: section 12 gives the cache name "filials-section-section=12".
        return _request_state == 0 ? "filials"
                : String.format(Locale.getDefault(), "filials-section-section=%d", _request_state);
    }

    @Override
    protected String PathForRequest() {
        // Example: section 12 requests host + "/filials/section/index.php?section=12"; state 0
        // requests host + "/filials/".
        return _request_state == 0 ? Settings.getHost() + "/filials/"
                : Settings.getHost()
                + String.format(Locale.getDefault(), "/filials/section/index.php?section=%d",
                _request_state);
    }

    /**
     * Returns the template with _CONTENT_ replaced by one <li> per entry, or an empty string if
     * reading the asset or the JSON fails.
     */
    String setupContent(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            JSONObject responseObj = obj.getJSONObject("response");
            JSONArray list = responseObj.getJSONArray("list");

            AssetManager assetManager = _web.getContext().getAssets();
            // A def_orientation value starting with "port" adds the "phone" class to each list
            // item.
            boolean isPhone = _web.getResources().getString(R.string.def_orientation)
                    .startsWith("port");

            InputStream ims = assetManager.open("twotable.html");

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(ims, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops the line breaks, so the template is joined into a single line.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            streamReader.close();

            inputStr = responseStrBuilder.toString();

            String str = "";

            class innerRow {
                /**
                 * Each of these keys must be present; otherwise getString throws, and the whole
                 * page falls back to an empty string.
                 */
                public innerRow(JSONObject aObj) throws JSONException {
                    id = aObj.getString("id");
                    name = aObj.getString("name");
                    director = aObj.getString("director");
                    assistant = aObj.getString("assistant");
                    address = aObj.getString("address");
                    mail = aObj.getString("mail");
                    phone = aObj.getString("phone");
                }

                String id;
                String name;
                String director;
                String assistant;
                String address;
                String mail;
                String phone;
                String fax;
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj1 = list.getJSONObject(i);

                innerRow r = new innerRow(obj1);

                str += String.format("<li class=\"%s\"><div class=\"content\">",
                        isPhone ? "phone" : "");

                // Values are HTML-escaped before insertion. Address and mail are added only when
                // non-empty, while name, director and phone always appear.
                str += String.format(Locale.getDefault(), "<strong>%s</strong><br/>", TextUtils.htmlEncode(r.name));
                str += String.format(Locale.getDefault(), "\u00d0\u00a4\u00d0\u02dc\u00d0\u017e: %s<br/>", TextUtils.htmlEncode(r.director));

                if (r.address != null && r.address.length() > 0)
                    str += String.format(Locale.getDefault(),
                            "\u00d0\ufffd\u00d0\u00b4\u00d1\u20ac\u00d0\u00b5\u00d1\ufffd: %s<br/>", TextUtils.htmlEncode(r.address));
                if (r.mail != null && r.mail.length() > 0)
                    str += String.format(Locale.getDefault(), "E-Mail: <a href=\"mailto:%s\">%s</a><br/>",
                            TextUtils.htmlEncode(r.mail), TextUtils.htmlEncode(r.mail));

                str += String.format(Locale.getDefault(),
                        "\u00d0\u00a2\u00d0\u00b5\u00d0\u00bb\u00d0\u00b5\u00d1\u201e\u00d0\u00be\u00d0\u00bd: %s", TextUtils.htmlEncode(r.phone));
                str += "</div></li>";

            }

            // replace substitutes every occurrence of the _CONTENT_ marker in the template.
            inputStr = inputStr.replace("_CONTENT_", str);

            return inputStr;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * _forceReloadOnDone marks that the last parsed download was the section list; _htmlContent
     * holds the page built for the current section.
     */
    boolean _forceReloadOnDone = false;
    String _htmlContent = null;

    @Override
    protected void handleRawData_BackgroundThread(final String response) {
        // For the section list, button setup is posted to the UI thread and the flag makes
        // downloadDone start the section request. Otherwise the HTML is built here, off the UI
        // thread. Both go through the views, as the fragment may be detached by then.
        if (_request_state == 0) {
            _btn1.post(new Runnable() {

                @Override
                public void run() {
                    setupButtons(response);
                }
            });

            _forceReloadOnDone = true;
        } else {
            _htmlContent = setupContent(response);
        }
    }

    @Override
    public void downloadDone(boolean cached) {
        // Only a network completion acts here; cached data is shown by processCachedData.
        if (!cached) {
            if (_forceReloadOnDone) {
                // This second request is for the section selected in setupButtons; a list that
                // gave no section makes none. The flag is cleared so that its completion shows HTML.
                if (_request_state != 0) {
                    _btn1.setVisibility(View.VISIBLE);
                    _btn2.setVisibility(View.VISIBLE);

                    FragmentBranches.this.startRequest();
                }

                _forceReloadOnDone = false;
            } else {
                // _htmlContent is empty when setupContent failed, which gives a blank page.
                _web.loadDataWithBaseURL(null, _htmlContent, "text/html", "UTF-8", null);
                // The layout behind the WebView shows through.
                _web.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void processCachedData(String cachedResponse) {
        // A cached list is applied directly; when it yields a section, that section's cache and a
        // network request follow at once.
        if (_request_state == 0) {
            this.setupButtons(cachedResponse);
            // A cached list that gave no section leaves the buttons hidden.
            if (_request_state == 0)
                return;

            _btn1.setVisibility(View.VISIBLE);
            _btn2.setVisibility(View.VISIBLE);

            FragmentBranches.this.getCachedData();
            FragmentBranches.this.startRequest();
        } else {
            // Cached section data is rendered and loaded here directly, without going through
            // downloadDone.
            _htmlContent = setupContent(cachedResponse);
            _web.loadDataWithBaseURL(null, _htmlContent, "text/html", "UTF-8", null);
            _web.setBackgroundColor(Color.TRANSPARENT);
        }

    }
}
