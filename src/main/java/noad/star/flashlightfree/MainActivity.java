/*
 * Connects the layout's views to a TorchController. Once camera permission is granted, either at
 * start or in the permission result, it starts the torch, attaches a click listener that toggles
 * it and shows the indicator only while enabled, and starts the background loop. The slider writes
 * a static blink delay that the loop thread reads through getBlinkDelay. onDestroy stops that loop
 * before it releases the camera.
 */
package noad.star.flashlightfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class MainActivity extends Activity 
{	
	public static float getBlinkDelay()
	{
		return blinkDelay;
	}
	private TorchController torch;
	
	private ImageView flashButton;
	private ImageView indicator;
	private LinearLayout sliderTrack;
	private LinearLayout sliderThumb;
	private LinearLayout moreLayout;
	// Volatile because the slider's touch handler writes it on the UI thread while the flash loop
	// thread reads it.
	private static volatile float blinkDelay = 0f;
	
	public MainActivity()
	{
		// Only stores the context; the camera is not opened until start runs after permission is
		// granted.
		torch = new TorchController(this);
	}
	
	private void init()
	{
		
	}
	
	private void setupFlashButton()
	{
		if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// The request code 120 must match the check in onRequestPermissionsResult, or the
			// torch never starts after the user grants access.
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 120);
		}
		else
		{
			// Opens the camera and lights the torch at once, which matches the enabled flag
			// starting true.
			torch.start();
			
			flashButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					torch.toggle(flashButton);
					
					if(torch.isEnabled())
					{
						indicator.setVisibility(View.VISIBLE);
					}
					else
					{
						indicator.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			torch.startFlashLoop();
		}
	}
	
	public void setupSlider(final LinearLayout track, final LinearLayout thumb)
	{
		track.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// The delay spans 0 to 1000. Example: a 500 px track with a 100 px thumb gives max
				// 400; a touch at x 250 puts the thumb at 200, so the delay is 200 / 0.4 = 500,
				// and the loop sleeps 525 ms per pass.
				float max = track.getWidth() - thumb.getWidth();
				thumb.setX(event.getX() - thumb.getWidth() / 2);
				if(thumb.getX() >= max)
				{
					thumb.setX(max);
				}
				if(thumb.getX() >= 0)
				{
					blinkDelay = thumb.getX() / (max / 1000);
				}
				// A drag past the left edge clamps the thumb to 0, and a zero delay makes the loop
				// hold the torch steadily on.
				if(thumb.getX() <= 0)
				{
					thumb.setX(0);
					blinkDelay = 0;
				}
				return true;
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// Clears the flag and plays the off sound before the process exits.
		torch.disable(flashButton);
		System.exit(0);
	}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        flashButton = findViewById(R.id.button);
        indicator = findViewById(R.id.on_back);
        sliderTrack = findViewById(R.id.linearLayout_t);
        sliderThumb = findViewById(R.id.button_t);
        moreLayout = findViewById(R.id.layout_more);
        init();
        moreLayout.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		Intent viewIntent =
        			    new Intent(Intent.ACTION_VIEW,
        			    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        		try 
        		{
        		    startActivity(viewIntent);
        		} 
        		catch(Exception e) 
        		{
        		}
        	}
		});
        setupFlashButton();
        // setX, which the slider uses, needs Honeycomb, so older versions hide the slider controls
        // instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
        	setupSlider(sliderTrack, sliderThumb);
        }
        else
        {
        	findViewById(R.id.bar_control).setVisibility(View.GONE);
        	findViewById(R.id.buttonm).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      
       	// grantResults can be empty if the request was cancelled, so its length is checked before
       	// the result is read.
       	if (requestCode == 120 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    	{
          		torch.start();
          		
				flashButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						torch.toggle(flashButton);
						
						if(torch.isEnabled())
						{
							indicator.setVisibility(View.VISIBLE);
						}
						else
						{
							indicator.setVisibility(View.INVISIBLE);
						}
					}
				});
				
				torch.startFlashLoop();
       	}
    }

    @Override
    protected void onDestroy() 
    {
    	// Stops the loop before the camera is released, so that a new instance, as after a
    	// rotation, or another app can open it.
    	torch.stopFlashLoop();
    	torch.releaseCamera();
    	super.onDestroy();
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    }
}
