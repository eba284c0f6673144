/*
 * Shows five help images in an ImageSwitcher, using the portrait or landscape set according to the
 * current screen orientation. The next and back buttons and horizontal swipes on the switcher all
 * go to MyGestureDetector.onHorizonTouch. That method moves the shared imageIdx one step within
 * bounds and sets the matching image with a fade in and fade out. The view factory also reads
 * imageIdx, but only when the switcher builds its views. The button listeners read gestureDetector
 * only when clicked, and it is assigned later in onCreate, before any click can reach them.
 */
package com.jalderel.kompasviewer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class HelpActivity extends Activity {
    
	ImageSwitcher imageSwitcher;
	 
	 // Массив для горизонтального положения экрана
	 Integer[] imageIDsH = {
			 R.drawable.help1_h,
			 R.drawable.help2_h,
			 R.drawable.help3_h,
			 R.drawable.help4_h,
			 R.drawable.help5_h,
	 };

	 // Массив для вертикального положения экрана
	 Integer[] imageIDsV = {
			 R.drawable.help1_v,
			 R.drawable.help2_v,
			 R.drawable.help3_v,
			 R.drawable.help4_v,
			 R.drawable.help5_v,
	 };

	/**
	 * Index into both image arrays; it starts at 0, so both views the factory builds at setup show
	 * the first image. The bounds check in onHorizonTouch uses only imageIDsH.length, so the two
	 * arrays must keep the same length.
	 */
	int imageIdx = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView (R.layout.activity_help);

		imageSwitcher = (ImageSwitcher) findViewById(R.id.helpSwitcher);
		// The switcher calls this factory to create its child views, so the image each view starts
		// with depends on the value of imageIdx at that moment.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView imageView = new ImageView(HelpActivity.this);
				imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				if (getResources().getConfiguration().orientation ==
				      Configuration.ORIENTATION_PORTRAIT) {
				    // Портретный режим
				    imageView.setImageResource(imageIDsV[imageIdx]);
				  } else {
				    // Режим "пейзаж"
					  imageView.setImageResource(imageIDsH[imageIdx]);
				  }
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return imageView;
			}
		});
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gestureDetector.onHorizonTouch (true);
			}
		});
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gestureDetector.onHorizonTouch (false);
			}
		});

        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        
        gestureDetector = new MyGestureDetector();
        // The touch listener passes on whatever the detector returns for each event, so a true
        // result consumes the event for the switcher.
        final GestureDetector detector = new GestureDetector(gestureDetector);
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if (detector.onTouchEvent(event))
                    return true;
            	else
                    return false;
            }
        };
        imageSwitcher.setOnTouchListener(gestureListener); 
	}

	   MyGestureDetector gestureDetector;
	  
	   class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		final String TAG = MyGestureDetector.class.getSimpleName();
	    private static final int SWIPE_MAX_OFF_PATH = 400;
	    private static final int SWIPE_MIN_DISTANCE = 80;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 70;
	    
	      @Override
	      public boolean onDown(MotionEvent e) {
	        // Returning true for the down event lets the detector receive the rest of the gesture,
	        // which it needs in order to report a fling.
	        return true;
	      }
	      
	      @Override
	      public boolean onSingleTapConfirmed(MotionEvent e) {
	    	return super.onSingleTapConfirmed(e);
	      }
	      
	      @SuppressWarnings("unused")
		@Override
	      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	          float velocityY) {
	        try {
	          // A fling that drifts more than 400 px vertically is ignored. Otherwise it needs
	          // over 80 px of horizontal travel and over 70 px/s horizontal speed. For example, a
	          // start at x=500 and an end at x=380 moves 120 px leftward, which shows the next
	          // image.
	          if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	            return false;
	         if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
	              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	 onHorizonTouch (true);
	          }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
	              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	onHorizonTouch (false);	        		        	
	          } 
	        } catch (Exception e) {
	        }
	        // Returns false even after a page turn, so a fling is never reported as consumed.
	        return false;
	      }

	      /**
	       * Moves one page per call. Back at the first image and next at the last image do
	       * nothing, so with five images imageIdx stays between 0 and 4. The animations are set
	       * again before each change, and the orientation is read anew each time.
	       */
	      void onHorizonTouch (Boolean next) {
	      	if (next == false && imageIdx > 0) {
		           imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(HelpActivity.this,
		                   android.R.anim.fade_in));
		           imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(HelpActivity.this,
		        		   android.R.anim.fade_out));
		           imageIdx--;
		           if (getResources().getConfiguration().orientation ==
		      		      Configuration.ORIENTATION_PORTRAIT) {
		      		    // Портретный режим
		        	   imageSwitcher.setImageResource(imageIDsV[imageIdx]);
		      		  } else {
		      		    // Режим "пейзаж"
		        		   imageSwitcher.setImageResource(imageIDsH[imageIdx]);
		      		 }
	      	}
	      	// Двигаем вправо или нет
	      	if (next == true && imageIdx < imageIDsH.length-1) {
		           imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(HelpActivity.this,
		        		   android.R.anim.fade_in));
		           imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(HelpActivity.this,
		        		   android.R.anim.fade_out));

		           imageIdx++;
		           if (getResources().getConfiguration().orientation ==
		        		      Configuration.ORIENTATION_PORTRAIT) {
		        		    // Портретный режим
		        		    imageSwitcher.setImageResource(imageIDsV[imageIdx]);
		        		  } else {
		        		    // Режим "пейзаж"
		        		    imageSwitcher.setImageResource(imageIDsH[imageIdx]);
		        		 }
	      	}
	      }

	  }
	
	
}
