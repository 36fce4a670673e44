/*
 * Initializes the ActiveAndroid database layer when the application process starts.
 */
package dalleto.ru;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;

public class MosregApp extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}

}
