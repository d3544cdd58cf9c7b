/*
 * Reads string resources by ID and parses them as int or float; text that does not parse throws
 * NumberFormatException.
 */
package com.dalmeria.studio;

import android.content.Context;

public abstract class Configuration {
	public static int getInt(int id, Context context){
		return Integer.parseInt(context.getString(id));
	}
	public static float getFloat(int id, Context context){
		return Float.parseFloat(context.getString(id));
	}
	public static String getString(int id, Context context){
		return context.getString(id);
	}
}
