/*
 * Shows a given HTML string in a WebView under a given title, with no network loading.
 */
package com.sytavex.srogen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FragmentSimplestWeb extends EKFragment {
	String _title;

	String _content;
	
	public FragmentSimplestWeb(String aContent, String aTitle){
		_content = aContent;
		setTitle(aTitle);
	}

	@Override
	public String tabbarTitle() {
		return null;
	}

	@Override
	public int tabbarIcon() {
		return 0;
	}
	
	public FragmentSimplestWeb(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(R.layout.fragment_web, null);

		WebView wv = (WebView) root_view.findViewById(R.id.webView);
		// Loaded as a document rather than a data: URL, so '#' and '%' stay text; read as UTF-8.
		wv.loadDataWithBaseURL(null, _content, "text/html", "UTF-8", null);
        
        // The loading indicator is hidden right away because the content is already present
        // locally.
        View loadingView = root_view.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.INVISIBLE);

		return root_view;
	}
}
