/*
 * Steps through a three-page walkthrough in which the field myStep is the only state. The left and
 * right arrows change it by one and call UpdateStep, which rewrites the step label, text and
 * picture and toggles the arrows and the OK button. OK closes the screen.
 */
package com.dravonex.myshifts_pro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravonex.myshifts_pro.helpers.LocaleHelper;

public class Demo extends Activity {

	int myStep;
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	
	/**
	 * Hiding the left arrow on step 1 and the right arrow on step 3 keeps myStep within 1 to 3.
	 * For example, pressing left on step 3 gives step 2, which shows both arrows and hides OK
	 * again. Any other value would only refresh the label.
	 */
	void UpdateStep() {
		ImageView imgButton = (ImageView)findViewById(R.id.imgButton);
		TextView step = (TextView)findViewById(R.id.step);
		TextView step_text = (TextView)findViewById(R.id.step_text);
		ImageView imgLeft = (ImageView)findViewById(R.id.imgLeft);
		ImageView imgRight = (ImageView)findViewById(R.id.imgRight);
		ImageView imgOk = (ImageView)findViewById(R.id.imgOk);
		
		step.setText(getResources().getText(R.string.step)+": " + String.valueOf(myStep));
		switch (myStep) {
		case 1: //seira
			step_text.setText(getResources().getText(R.string.step_text1));
			imgButton.setBackgroundResource(R.drawable.category);
			imgLeft.setVisibility(View.INVISIBLE);
			break;
		case 2: // seires
			step_text.setText(getResources().getText(R.string.step_text2));
			imgButton.setBackgroundResource(R.drawable.patern);
			imgLeft.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.VISIBLE);
			imgOk.setVisibility(View.INVISIBLE);
			break;
		case 3: //programma
			step_text.setText(getResources().getText(R.string.step_text3));
			imgButton.setBackgroundResource(R.drawable.work_shifts_menu);
			imgRight.setVisibility(View.INVISIBLE);
			imgOk.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.demo);
		
		myStep = 1;

		ImageView imgOk = (ImageView)findViewById(R.id.imgOk);
		// OK starts hidden because the step 1 branch of UpdateStep never touches its visibility,
		// so it only appears once step 3 is reached.
		imgOk.setVisibility(View.INVISIBLE);
		imgOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs after setContentView and after myStep is set, since it looks up the views and reads
		// the step.
		UpdateStep();
		
		ImageView imgLeft = (ImageView)findViewById(R.id.imgLeft);
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStep--;
				UpdateStep();
			}
		});

		ImageView imgRight = (ImageView)findViewById(R.id.imgRight);
		imgRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStep++;
				UpdateStep();
			}
		});
		
	}

}
