/* Stand-in for Chaquopy's PyApplication: the application class that starts Python. */
package com.chaquo.python.android;

import android.app.Application;

import com.chaquo.python.Python;

public class PyApplication extends Application {
  @Override public void onCreate() { super.onCreate(); Python.start(); }
}
