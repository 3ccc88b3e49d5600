// Stand-in for the Aviary photo editor screen (com.aviary.android.feather.FeatherActivity). It
// edits nothing: it decodes the image named by the intent's data and writes it to the "output"
// file Uri in the "output-format" (a Bitmap.CompressFormat name) at "output-quality", then
// returns RESULT_OK with the output Uri as data.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra("output");
		Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format"));
		int quality = intent.getIntExtra("output-quality", 100);

		Bitmap bitmap = BitmapFactory.decodeFile(intent.getData().getPath());
		boolean written = false;
		if (bitmap != null) {
			File file = new File(output.getPath());
			file.getParentFile().mkdirs();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					written = bitmap.compress(format, quality, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e("FeatherActivity", "cannot write " + file, e);
			}
		}

		if (written) {
			setResult(RESULT_OK, new Intent().setData(output));
		} else {
			setResult(RESULT_CANCELED);
		}
		// Unlike the Aviary editor, this activity finishes inside onCreate without showing any
		// screen, so the caller gets its result at once.
		finish();
	}
}
