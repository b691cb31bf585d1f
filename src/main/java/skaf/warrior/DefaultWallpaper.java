/*
 * Finishes at once with RESULT_OK and a "result" extra of "defaultWallpaper", which the calling
 * activity receives as its result.
 */
package skaf.warrior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DefaultWallpaper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = new Intent();
		intent.putExtra("result", "defaultWallpaper");
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
}
