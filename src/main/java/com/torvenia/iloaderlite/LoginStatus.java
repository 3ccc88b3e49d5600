/*
 * Treats a user as logged in when the private "iLoader" preferences hold any non-null
 * access_token, the value LoginSuccess saves; the token itself is not checked.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginStatus {
    public static boolean isLoggedIn(Context context) {
    	SharedPreferences settings = context.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		String access_token = settings.getString("access_token", null);
		if(access_token != null){
		    return true;
		} else {
			return false;
		}
    }
}
