package net.fenvaro.android.xmlparser.application;

import android.app.Application;

/** Stand-in for the maker's SDK application base: a plain Application (the app supplies AppConfig). */
public abstract class AbstractApplication extends Application {
}
