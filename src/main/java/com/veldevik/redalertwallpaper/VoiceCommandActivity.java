/*
 * An Activity that shows a voice-command screen and looks up its views in onCreate. It closes at
 * once when started without a "commandid" extra, and it finishes whenever it is stopped.
 */
package com.veldevik.redalertwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.alert.DrawableIds;
import app.alert.LayoutIds;
import app.alert.ViewIds;

public class VoiceCommandActivity extends Activity {
	private Handler handler=new Handler();
	private ProgressBar recordingBar;
	private ImageButton recordButton;
	private Button testButton;
	private TextView statusText;
	private Thread recognitionThread;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.voicecommand);
		
		recordingBar=findViewById(ViewIds.pbRecordingAmp);
		recordingBar.setProgressDrawable(getResources().getDrawable(DrawableIds.recordbar));
		recordButton=findViewById(ViewIds.buttonStartRecord);
		testButton=findViewById(ViewIds.buttonTest);
		statusText=findViewById(ViewIds.tvRecordStatus);
		recognitionThread=null;
		
		Intent intent=getIntent();
		// A null intent or a missing commandid extra closes the activity. The view lookups above
		// have already run by then, and onCreate still returns normally.
		if (intent==null || !intent.hasExtra("commandid"))
			finish();
	}

	@Override
	protected void onStop() {
		
		// A live recognition thread is interrupted and given up to 5 seconds to end. An interrupt
		// during the wait is swallowed, and the reference is dropped either way.
		if (recognitionThread!=null && recognitionThread.isAlive()) {
			recognitionThread.interrupt();
			try {
				recognitionThread.join(5000);
			} catch (InterruptedException e) {
			}
			recognitionThread=null;
		}
		super.onStop();
		// Finishing in onStop means that leaving the screen ends the activity, so it is never
		// resumed from the back stack.
		finish();
	}
	
	public void onStartRecordClick(View view) {

		
	}

	public void onTestButtonClick(View view) {

	}


}
