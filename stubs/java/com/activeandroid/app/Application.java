// Stand-in for ActiveAndroid's Application base class.
package com.activeandroid.app;

public class Application extends android.app.Application {
}
