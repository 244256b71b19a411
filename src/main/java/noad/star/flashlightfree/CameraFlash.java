package noad.star.flashlightfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;

import java.io.IOException;

public class CameraFlash 
{	
	private Context context;
	private Camera camera;
	private boolean flashOn;
	private Parameters cameraParams;
	
	public CameraFlash(Context context)
	{
		this.context = context;
	}
	
	public boolean isFlashOn()
	{
		return flashOn;
	}
	
	public boolean hasFlash()
	{
		return context
				.getApplicationContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	@SuppressLint("NewApi")
	public void openCamera()
	{
		// Without a flash the camera is never opened and an error dialog is shown. turnOn and
		// turnOff check hasFlash and the camera again, so they then do nothing.
		if(hasFlash()) 
		{
			try 
			{
				camera = Camera.open();
				cameraParams = camera.getParameters();
			
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// Gives the preview a surface with no view behind it, so startPreview can run
					// and the torch mode takes effect.
					camera.setPreviewTexture(new SurfaceTexture(0));
				}
			} 
			catch(IOException | RuntimeException e) 
			{
				// Camera.open throws a RuntimeException while another app holds the camera, which
				// then stays unopened.
				e.printStackTrace();
			}			    			
		} 
		else 
		{
			AlertDialog alert = new AlertDialog.Builder(context).create();
			alert.setTitle("Error");
			alert.setMessage("Sorry, your device doesn't support flash light!");
			alert.setButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					alert.dismiss();
				}
			});
			alert.show();
		}
	}
	
	public void turnOn()
	{
		// Does nothing until openCamera has opened the camera.
		if(hasFlash() && camera != null)
		{
			cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
			camera.setParameters(cameraParams);
			// The preview is restarted after every mode change, both on and off.
			camera.startPreview();
			flashOn = true;
		}
	}
	
	public void turnOff()
	{
		if(hasFlash() && camera != null)
		{
			cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
			camera.setParameters(cameraParams);
			camera.startPreview();
			flashOn = false;
		}
	}
	
	public void releaseCamera()
	{
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
	}
}
