/*
 * The starting intent must carry extras with a "title" string and a "res_id" raw resource id.
 * onCreate sets the title bar and wires the back button to finish. It then fills the help text
 * view with what readRawText returns.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the text of the raw resource named by the "res_id" extra, with the "title" extra in the
 * title bar.
 */
public class Help extends Activity {
	private TextView titlebar, textHelp;
	private ImageButton btnAction1;
	private SoundEffects mSoundEffect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mSoundEffect = new SoundEffects(this);
		Bundle extras = getIntent().getExtras();

		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText(extras.getString("title"));

		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_back));
		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				finish();
			}
		});

		textHelp = (TextView) findViewById(R.id.textview_help);
		textHelp.setText(readRawText(extras.getInt("res_id")));
	}

	/**
	 * Reads the resource as UTF-8, one line at a time, and ends every line with '\n', the last one
	 * included. On a read error it prints the stack trace and returns whatever text was read so
	 * far.
	 */
	private String readRawText(int resId) {
		StringBuilder text = new StringBuilder();
		InputStream in = getResources().openRawResource(resId);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
