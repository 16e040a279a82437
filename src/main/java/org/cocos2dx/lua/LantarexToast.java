/*
 * Shows a short centred toast with a custom layout. The layout "lantarex_toast" and its "textView"
 * are looked up by name at runtime with getIdentifier, not through generated R fields. show only
 * constructs an instance, because the constructor builds and displays the toast itself.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class LantarexToast {
	private Toast toast;

	public static void show(Activity activity, String content){
		new LantarexToast(activity, content);
	}

	public LantarexToast(Activity activity, String content) {
		LayoutInflater inflater = activity.getLayoutInflater();
		int identifier = activity.getResources().getIdentifier("lantarex_toast", "layout",
				activity.getPackageName());
		View layout = inflater.inflate(identifier, null);
		
		int identifier_tv = activity.getResources().getIdentifier("textView", "id",
				activity.getPackageName());
		TextView text = layout.findViewById(identifier_tv);
		text.setText(content);

		toast = new Toast(activity);
		// Centred, then moved 100 pixels down on the y axis.
		toast.setGravity(Gravity.CENTER, 0, 100);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
