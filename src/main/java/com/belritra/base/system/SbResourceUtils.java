package com.belritra.base.system;

import android.content.Context;

public class SbResourceUtils {
	/** The app's resource of that name and type, 0 when there is none. */
	public static int getResIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
