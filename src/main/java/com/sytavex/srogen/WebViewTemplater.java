/*
 * Fills HTML templates read from the app's assets with JSON values and loads the result into this
 * WebView. templateContent reads an asset into one string. setResponse replaces each __key__
 * placeholder with the object's value. setArray fills an entry template for each array element and
 * joins the filled entries. It then puts them in place of __CONTENT__ in the outer template.
 */
package com.sytavex.srogen;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTemplater extends WebView {

	  public WebViewTemplater(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	  
	  protected String templateContent(String templateName) throws IOException
		{
			AssetManager  assetManager = getContext().getAssets();
		 	InputStream 	ims = assetManager.open(templateName);  
		 	BufferedReader streamReader = new BufferedReader(new InputStreamReader(ims, "UTF-8")); 
		 	StringBuilder responseStrBuilder = new StringBuilder();
		    String inputStr;
		    // Line breaks are dropped, so each template line runs straight into the next.
		    while ((inputStr = streamReader.readLine()) != null)
		        responseStrBuilder.append(inputStr);
		    streamReader.close();
		    
		    return responseStrBuilder.toString();
		}
	  
	  public void setArray(JSONArray array, String template,String entryTemplate) throws JSONException, IOException
	  {
		  String fullTemplate = templateContent(template);
		  String fullString  = "";
		  
		  String entry = templateContent(entryTemplate);
		  
		  for (int i=0;i<array.length();i++)
		  {
			  // Each element starts from the unfilled entry template; placeholders with no
			  // matching key stay as written.
			  String entry_edit = entry;
			  JSONObject response = array.getJSONObject(i);
			  boolean hasValue = false;
			 
				for (@SuppressWarnings("unchecked") Iterator<String> it = response.keys(); it.hasNext();)
				{
					  String key = it.next();
					  String value = response.getString(key);
					  // An element is kept once any one value has non-blank text, so {"a":"
					  // ","b":""} is skipped.
					  if (value.trim().length() > 0)
						  hasValue = true;
					   
					  // E.g. key "title" with value "Hello" turns every __title__ in the entry
					  // into Hello.
					  entry_edit = entry_edit.replace("__"+key+"__", value);
				}
				
				// entries whose values are all blank are skipped
				if (hasValue)
					fullString += entry_edit;
		  }
		  
		  // An empty array, or one with only blank entries, replaces __CONTENT__ with nothing.
		  fullTemplate = fullTemplate.replace("__CONTENT__", fullString);
		  loadDataWithBaseURL(null, fullTemplate, "text/html", "UTF-8", null);
	  }
	  
	  public void setResponse(JSONObject response,String path) throws JSONException, IOException
	  {
		  
			 String inputStr = templateContent(path);
			 
				// Every key of the object is used, and its placeholder is replaced wherever it
				// appears in the template.
				for (@SuppressWarnings("unchecked") Iterator<String> it = response.keys(); it.hasNext();)
				{
					  String key = it.next();
					  String value = response.getString(key);
					   
					  inputStr = inputStr.replace("__"+key+"__", value);
				}
			
			 loadDataWithBaseURL(null, inputStr, "text/html", "UTF-8", null);
		}
}
