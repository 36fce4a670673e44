/*
 * Builds the feedback form view, and each tap of the send button starts a new AsyncTask with the
 * four field texts. The task shows a cancellable progress dialog whose dismissal cancels the task.
 * It then sends the form in the background, adding the stored login when the package's private
 * preferences hold one, and reads the whole reply as text. onPostExecute reports success for any
 * non-null reply and failure for null.
 */
package com.sytavex.srogen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Feedback form. It posts subject, email, phone and message as a UTF-8 form to host +
 * "/feedback/", then shows a confirmation dialog, or one saying it was not sent when the request
 * failed.
 */
public class FragmentContactUs extends EKFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_contactus, null);
        // Declared final so the click listener can read their text when the button is pressed.
        final EditText subject = (EditText) root_view.findViewById(R.id.subject);
        final EditText email = (EditText) root_view.findViewById(R.id.email);
        final EditText phone = (EditText) root_view.findViewById(R.id.phone);
        final EditText content = (EditText) root_view.findViewById(R.id.message);

        Button btn = (Button) root_view.findViewById(R.id.send_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task is created on every tap, because an AsyncTask instance can be
                // executed only once.
                new AsyncTask<String, String, String>() {
                    // dlg, client and the copied field values are filled in by the task's own
                    // callbacks; client is created only inside doInBackground.
                    ProgressDialog dlg;
                    HttpClient client;
                    String subject;
                    String email;
                    String phone;
                    String content;

                    @Override
                    protected void onPreExecute() {
                        // The last two arguments make the dialog indeterminate and cancellable, so
                        // the user can dismiss it with Back.
                        dlg = ProgressDialog.show(getActivity(),
                                "\u00d0\u0178\u00d0\u00be\u00d0\u00b6\u00d0\u00b0\u00d0\u00bb\u00d1\u0192\u00d0\u00b9\u00d1\ufffd\u00d1\u201a\u00d0\u00b0, \u00d0\u00bf\u00d0\u00be\u00d0\u00b4\u00d0\u00be\u00d0\u00b6\u00d0\u00b4\u00d0\u00b8\u00d1\u201a\u00d0\u00b5",
                                "", true, true);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // cancel(true) may interrupt the background work, and a cancelled
                                // task runs onCancelled instead of onPostExecute. When
                                // onPostExecute itself dismisses the dialog, the task has already
                                // finished and this cancel has no effect.
                                cancel(true);
                            }
                        });
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // params come from getText().toString() on the four fields, in the order
                        // subject, email, phone, message.
                        if (params[0] == null)
                            params[0] = "\u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be";
                        if (params[1] == null)
                            params[1] = "\u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be";
                        if (params[2] == null)
                            params[1] = "\u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be";
                        if (params[3] == null)
                            params[1] = "\u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be";

                        subject = params[0];
                        email = params[1];
                        phone = params[2];
                        content = params[3];

                        // The form keys differ from the field names: the subject is sent as
                        // "topic" and the message as "text".
                        HttpPost post = new HttpPost(Settings.getHost() + "/feedback/");
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("topic", subject));
                        nameValuePairs.add(new BasicNameValuePair("text", content));
                        nameValuePairs.add(new BasicNameValuePair("email", email));
                        nameValuePairs.add(new BasicNameValuePair("phone", phone));

                        // The preferences file is named after the package, and the login is sent
                        // only when a "login" entry exists.
                        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(),
                                Context.MODE_PRIVATE);

                        if (prefs.contains("login")) {
                            nameValuePairs.add(new BasicNameValuePair("login", prefs.getString("login", "fucker")));
                        }

                        try {
                            // UTF-8 form encoding keeps non-ASCII input intact in the request
                            // body.
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                            client = new DefaultHttpClient();
                            HttpResponse response = client.execute(post);
                            // A cancel during execute is seen only after execute returns; the
                            // empty result is then discarded, because onPostExecute does not run
                            // for a cancelled task.
                            if (isCancelled()) {
                                return "";
                            }
                            // The body is read without checking the status code, so an error page
                            // also counts as a reply.
                            InputStream contentStream = response.getEntity().getContent();
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(contentStream,
                                    "UTF-8"));
                            StringBuilder responseStrBuilder = new StringBuilder();

                            String inputStr;
                            // Line breaks in the reply are dropped; the text is only tested for
                            // null, never parsed.
                            while ((inputStr = streamReader.readLine()) != null)
                                responseStrBuilder.append(inputStr);
                            streamReader.close();
                            // The client's connections are shut down once the body has been read.
                            client.getConnectionManager().shutdown();

                            return responseStrBuilder.toString();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Encoding, protocol and I/O failures all end here with null.
                        return null;
                    }

                    // Left empty, so a cancelled send shows nothing; the progress dialog is
                    // already gone, since dismissing it is what cancels here.
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Runs on the UI thread after the request ends; a screen left meanwhile
                        // (its fragment detached) shows nothing.
                        if (getActivity() == null)
                            return;
                        // The progress dialog is closed before either result dialog; a null result
                        // means one of the caught failures occurred.
                        dlg.dismiss();
                        if (result == null) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Не удалось отправить сообщение. Проверьте подключение к сети.")
                                    .setPositiveButton("\u00d0\u017e\u00d0\u00ba", null).show();
                            return;
                        }

                        // Any non-null reply counts as sent, whatever the server returned.
                        new AlertDialog.Builder(getActivity())
                                .setMessage("\u00d0\u00a1\u00d0\u00be\u00d0\u00be\u00d0\u00b1\u00d1\u2030\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5 \u00d0\u00be\u00d1\u201a\u00d0\u00bf\u00d1\u20ac\u00d0\u00b0\u00d0\u00b2\u00d0\u00bb\u00d0\u00b5\u00d0\u00bd\u00d0\u00be")
                                .setTitle("\u00d0\u00a1\u00d0\u00bf\u00d0\u00b0\u00d1\ufffd\u00d0\u00b8\u00d0\u00b1\u00d0\u00be")
                                .setPositiveButton("\u00d0\u017e\u00d0\u00ba", null).show();
                    }
                }.execute(subject.getText().toString(), email.getText().toString(), phone.getText().toString(),
                        content.getText().toString());
            }
        });
        // Set before onStart runs, so EKFragment.onStart shows it in the title bar.
        setTitle(tabbarTitle());
        return root_view;
    }

    @Override
    public String tabbarTitle() {
        return "\u00d0\u00a1\u00d0\u00b2\u00d1\ufffd\u00d0\u00b7\u00d1\u0152";
    }

    @Override
    public int tabbarIcon() {
        return R.drawable.contact_us;
    }

    @Override
    public int tabbarIconSelected() {
        return R.drawable.contact_us_f;
    }
}
