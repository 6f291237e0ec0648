/*
 * Resizes bitmaps to a requested size. Whether filtering is used depends on the "intmipmaps"
 * preference, read once when the scaler is constructed (default "1").
 */
package texture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

public class MipmapScaler {
	private String mipmapSetting;
	
	public MipmapScaler(Context context){
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 mipmapSetting = prefs.getString("intmipmaps", "1");
	}
	
	public Bitmap scaleBitmap(Bitmap b, int newWidth, int newHeight){
		Bitmap b2 = null;

		// Only "2" turns filtering off; "0", "1" and any other value scale with filtering. A
		// changed preference takes effect only in a new instance.
		switch(mipmapSetting){
			case "0":{
				b2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);  
				break;
			}
			case "1":{
				b2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
				break;
			}
			case "2":{
				b2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, false);  
				break;
			}
			default:{
				b2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
				break;
			}
		}

		return b2;
	}
}
