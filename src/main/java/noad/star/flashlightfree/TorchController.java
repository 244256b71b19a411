package noad.star.flashlightfree;

import android.content.Context;
import android.widget.ImageView;

public class TorchController extends CameraFlash
{
	/**
	 * Starts true because start turns the torch on right away.
	 */
	private volatile boolean enabled = true;
	
	private SoundPlayer soundPlayer;
	
	private Thread flashLoop;
	
	public TorchController(Context context)
	{
		super(context);
		soundPlayer = new SoundPlayer(context);
	}
	
	/**
	 * Changes only the flag and the image. The loop thread switches the light on its next pass.
	 */
	public void toggle(ImageView button)
	{
		if(enabled)
		{
			enabled = false;
			showOffImage(button);
		}
		else
		{
			enabled = true;
			showOnImage(button);
		}
	}
	
	public void disable(ImageView button)
	{
		if(enabled)
		{
			enabled = false;
			showOffImage(button);
		}
	}
	
	public void showOffImage(ImageView button)
	{
		button.setImageResource(R.drawable.off);
		soundPlayer.play();
	}
	
	public void showOnImage(ImageView button)
	{
		button.setImageResource(R.drawable.on);
		soundPlayer.play();
	}
	
	public void start()
	{
		// The camera must be open before turnOn uses its parameters.
		openCamera();
		turnOn();
		soundPlayer.play();
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void startFlashLoop()
	{
		// A non-zero slider value makes the torch blink, using the value as extra delay
		flashLoop = new Thread(new Runnable()
    	{
           	public void run()
           	{
           		// This loop calls the camera from its own thread while the UI thread changes the
           		// flag, until stopFlashLoop interrupts it.
           		while(true)
           		{
           			if(isEnabled())
           			{
           				if(MainActivity.getBlinkDelay() != 0)
           				{
           					if(isFlashOn())
               				{
               					turnOff();
               				}
               				else
               				{
               					turnOn();
               				}
           				}
           				else
           				{
           					turnOn();
           				}
           			}
           			else
           			{
           				// While disabled, the flash is switched off again on every pass.
           				turnOff();
           			}
           			
           			try 
           			{
						// Each pass waits 25 ms plus the slider value. Example: a value of 500
						// switches the flash every 525 ms, so one full blink takes 1050 ms.
						Thread.sleep((long)(MainActivity.getBlinkDelay() + 25f));
					} 
           			catch (InterruptedException e) 
           			{
						return;
					}
           		}
           	}    	         	    
    	});
		flashLoop.start();
	}
	
	public void stopFlashLoop()
	{
		if(flashLoop != null)
		{
			flashLoop.interrupt();
			try
			{
				// Waits for the current pass, so the camera is no longer in use once this returns.
				flashLoop.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
