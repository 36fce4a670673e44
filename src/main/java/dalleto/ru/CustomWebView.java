/*
 * Builds a form-encoded POST body that describes map placemarks for the stored houses, then loads
 * the host's map template page into this web view with that body. setHouses replaces the house
 * list, and UpdateContent turns that list and the view's pixel size into the body, writes a copy
 * of it to a file and posts it. UpdateContent returns early while either dimension is still zero,
 * so the first layout with a real size is what triggers the load.
 */
package dalleto.ru;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.activeandroid.Model;
import com.sytavex.srogen.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomWebView extends WebView {
	int width;
	int height;
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	ArrayList<FragmentMap.house> _houses;
	/**
	 * Reuses the existing list when there is one, and silently skips models of any other type. It
	 * does not reload the page, so UpdateContent must run afterwards for the change to show.
	 */
	public void setHouses(List<Model> aNewHouses)
	{
		if (_houses != null)
			_houses.clear();
		else
			_houses = new ArrayList<FragmentMap.house>();
		for (Model aModel : aNewHouses)
			if (aModel instanceof FragmentMap.house)
				_houses.add((FragmentMap.house)aModel);
	}
	void UpdateContent()
	{
		if (width == 0 || height == 0)
			return;
		StringBuilder bld = new StringBuilder();
		// Placemark indices start at 1, so the first house fills the placemarks[1][...] keys.
		int index=1;
		if (_houses != null)
		for (FragmentMap.house aHouse : _houses) {
			if (bld.length() > 0)
				bld.append("&");
			bld.append(String.format("placemarks[%d][longlat]=[%s]", index, aHouse.geo));
			bld.append(String.format("&placemarks[%d][clustercaption]=%d", index, aHouse.id));
			bld.append(String.format("&placemarks[%d][baloonContent]=\ufffd?\u0434\u0440\u0435\ufffd?: <a href=\"http://housing-fund.example/geo/index.php?house=%d\">%s</a><br/>"
					, index, aHouse.id, Uri.encode(aHouse.address)));
			bld.append(String.format("&placemarks[%d][hintContent]=%s", index, Uri.encode(aHouse.address)));
			bld.append(String.format("&placemarks[%d][preset]=%s", index, "island#nightIcon"));
			index++;
		}
		if (bld.length() > 0)
			bld.append("&");
		// The size is always appended, so a 320 by 480 view adds width=320px&height=480px even
		// when there are no houses.
		bld.append(String.format("width=%dpx&height=%dpx", width, height));
		String url = Settings.getHost() + "/map/mapTemplate.php";
		String params = "center=[55.809727, 37.978075]&zoom=18&" + bld.toString();
		Log.d("Mosreg", "Url Loading: " + url);
		Log.d("Mosreg", "Params size is " + params.length());

		// Keep a copy of the last map request in the public Downloads folder
		Environment.getExternalStorageState();
		File sdCard = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
        File file = new File(sdCard, "last_map_request.txt");
        if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        FileOutputStream f;
		try {
			f = new FileOutputStream(file);
			try {
		        f.write(params.getBytes());
			} finally {
		        f.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		postUrl(url, params.getBytes());
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first change from zero to a positive size loads the map. Later resizes keep the
		// old width and height and do not reload.
		if (w > 0 && h > 0 && oldw == 0 && oldh == 0) {
			width = w;
			height = h;
			UpdateContent();
		}
	};
}
