/*
 * Shows the sign-in form and, while a cancelable progress dialog is shown, posts the entered login
 * and password to the server in an AsyncTask. The error.message field of the JSON answer decides
 * the outcome: non-empty text is shown in an alert, while empty text saves both values to the
 * package-named preferences and calls LoginSucceded. The onLoginListener interface declared here
 * is also the one FragmentProfile uses for logout.
 */
package com.sytavex.srogen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfileLogin extends EKFragment
{
	/**
	 * Callbacks to the owner: LoginSucceded runs after the credentials are saved here, and
	 * onLogout runs from the profile screen's logout button.
	 */
	interface onLoginListener
	{
		void LoginSucceded();
		void onLogout();
	}

	EditText _login;
	EditText _password;
	Button _login_btn;
	
	onLoginListener _listener;
	
	/**
	 * Clears both fields; the null checks cover a call made before onCreateView has found the
	 * views.
	 */
	public void reset()
	{
		if(null!=_login)
			_login.setText(null);
		
		if(null!=_password)
			_password.setText(null);
	}
	
	public void setOnLoginListener(final onLoginListener listener)
	{
		_listener = listener;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root_view = inflater.inflate(R.layout.fragment_profile_login, null);
		
		_login = (EditText)root_view.findViewById(R.id.editText1);
		_password = (EditText)root_view.findViewById(R.id.editText2);
		_login_btn = (Button)root_view.findViewById(R.id.button1);
		_login_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AsyncTask<String, String, String>()
				{
					// Task-local state: the dialog is created in onPreExecute and the client in
					// doInBackground, and login and password carry the sent values to
					// onPostExecute for saving.
					ProgressDialog dlg;
					HttpClient client;
					
					String login;
					String password;
					
					@Override
					protected void onPreExecute() {

						dlg = ProgressDialog.show(getActivity(), "\u00d0\u0178\u00d0\u00be\u00d0\u00b6\u00d0\u00b0\u00d0\u00bb\u00d1\u0192\u00d0\u00b9\u00d1\ufffd\u00d1\u201a\u00d0\u00b0, \u00d0\u00bf\u00d0\u00be\u00d0\u00b4\u00d0\u00be\u00d0\u00b6\u00d0\u00b4\u00d0\u00b8\u00d1\u201a\u00d0\u00b5", "", true, true);
						// Dismissing the dialog, which the back key can do since it is cancelable,
						// cancels the task with interruption. The dismiss in onPostExecute also
						// triggers this, but only after the task has finished, when cancel has no
						// effect.
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

							@Override
							public void onDismiss(DialogInterface dialog) {
								cancel(true);
							}});
					}
					
					@Override
					protected String doInBackground(String ... params) {
					    
						// A null parameter is sent as the literal not_available.
						if(params[0]==null) params[0] = "not_available";
						if(params[1]==null) params[1] = "not_available";
						
						login = params[0];
						password = params[1];
						
						HttpPost post = new HttpPost(Settings.getHost()+"/sign/");
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("login", params[0]));
						nameValuePairs.add(new BasicNameValuePair("password", params[1]));
						
						try {
							// The two pairs are sent as a URL-encoded form body to the host's
							// /sign/ path.
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							client = new DefaultHttpClient();
							
							HttpResponse response = client.execute(post);
							
					        // A cancelled task returns early; AsyncTask then calls onCancelled
					        // instead of onPostExecute, so no result or alert is shown.
					        if(isCancelled())return "";
					        
							InputStream is = response.getEntity().getContent();
					        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					        String inputStr;
					        StringBuilder responseStrBuilder = new StringBuilder();
					        while ((inputStr = in.readLine()) != null) {
					            responseStrBuilder.append(inputStr);
					        }
					        in.close();
					        client.getConnectionManager().shutdown();
					        
							return responseStrBuilder.toString();
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Any failure yields an empty string, and new JSONObject("") throws on it,
						// so onPostExecute shows the generic failure alert.
						return "";
					}
					
					
					@Override					
					public void onCancelled() {
					}
					
					@Override
					protected void onPostExecute(String string) {
						// a screen left meanwhile (its fragment detached) shows nothing
						if(null==getActivity())
							return;
						dlg.dismiss();

						try {
							JSONObject obj = new JSONObject(string);
							
							// getJSONObject and getString need both error and message to be
							// present; an answer without them goes to the catch below.
							final String msg = obj.getJSONObject("error").getString("message");
							
							if(msg.length()>0)
							{
								new AlertDialog.Builder(getActivity())
								.setMessage(msg)
								.setTitle("\u00d0\u2019\u00d0\u00bd\u00d0\u00b8\u00d0\u00bc\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5")
								.setPositiveButton("\u00d0\u017e\u00d0\u00ba", null)
								.show();							
							}
							else
							{
								// Saved under the same keys that the profile screen's logout
								// removes.
								getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putString("login", login).commit();
								getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putString("password", password).commit();
								if(null!=_listener)
									_listener.LoginSucceded();
							}
						} catch (JSONException e) {
							// no answer, or not the expected one: the sign-in did not happen
							e.printStackTrace();
							new AlertDialog.Builder(getActivity())
							.setMessage("Не удалось войти. Проверьте подключение к сети.")
							.setPositiveButton("\u00d0\u017e\u00d0\u00ba", null)
							.show();
						}
					}
					
				}.execute(_login.getText().toString(), _password.getText().toString());
			}
		});
		
		return root_view;
	}
	
	@Override
	public String tabbarTitle() {
		return "\u00d0\u0161\u00d0\u00b0\u00d0\u00b1\u00d0\u00b8\u00d0\u00bd\u00d0\u00b5\u00d1\u201a";
	}
	
	@Override
	public int tabbarIcon() {
		return R.drawable.profile;
	}

	@Override
	public int tabbarIconSelected() {
		return R.drawable.profile_f;
	}
	
}
