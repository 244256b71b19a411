/*
 * Robolectric tests for MainActivity, a flashlight screen. Each test launches the activity with or
 * without the camera permission and then drives it through touches, clicks, permission answers or
 * the back key. It checks the flash mode of the host camera, the button's drawable, the
 * indicator's visibility and how many media players were created. setUpPhone runs before every
 * test. The blink loop runs off the main thread, so the flash mode is polled with real sleeps, and
 * a few tests swap in their own camera shadow or security manager.
 */
package noad.star.flashlightfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test a job of shared/jobs.md, on a host set up as a phone with a camera flash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH, OFF = Camera.Parameters.FLASH_MODE_OFF;
	private static final String[] CAMERA = {Manifest.permission.CAMERA};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts MediaPlayer instances created through the create listener. The tests expect one when
	 * the torch lights and one more per tap. JUnit builds a fresh test instance per test, so the
	 * count starts at zero each time.
	 */
	private int clicks;
	
	@Before
	public void setUpPhone()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Registers the click sound resource with a 30 ms duration and no preparation delay, so
		// players built from it can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.on),
				new ShadowMediaPlayer.MediaInfo(30, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> clicks++);
	}
	
	private MainActivity launch(boolean granted)
	{
		// Permission has to be granted before setup(), which runs create through resume, so the
		// activity's launch check already sees it.
		if(granted)
		{
			shadowOf(app).grantPermissions(CAMERA);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private static String flashMode()
	{
		// The host keeps one set of parameters for camera 0, shared with the app's camera.
		return Camera.open().getParameters().getFlashMode();
	}
	
	// Robolectric's clock stands still: the loop is polled with a count of short sleeps.
	private static boolean waitForFlash(String mode) throws InterruptedException
	{
		// 400 polls of 5 ms give the loop about two seconds to reach the mode before this returns
		// false.
		for(int i = 0; i < 400; i++)
		{
			if(mode.equals(flashMode()))
			{
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}
	
	private static void assertFlashStays(String mode) throws InterruptedException
	{
		assertTrue(waitForFlash(mode));
		// After reaching the mode, 30 samples over roughly 150 ms must all match, which catches a
		// loop that would flip the flash back.
		for(int i = 0; i < 30; i++)
		{
			Thread.sleep(5);
			assertEquals(mode, flashMode());
		}
	}
	
	private static void touch(MainActivity activity, float x)
	{
		// Only x matters to the thumb; the event has time 0, y of 5 and no meta state.
		activity.findViewById(R.id.linearLayout_t).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
	}
	
	private static int imageOf(MainActivity activity)
	{
		ImageView button = activity.findViewById(R.id.button);
		// The shadow records the resource id the drawable was loaded from, so it can be compared
		// with R.drawable.on or off.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
	
	private static int indicatorOf(MainActivity activity)
	{
		return activity.findViewById(R.id.on_back).getVisibility();
	}
	
	private void assertNothingStarted(MainActivity activity)
	{
		assertFalse(activity.findViewById(R.id.button).hasOnClickListeners());
		assertEquals(0, clicks);
		assertNotEquals(TORCH, flashMode());
	}
	
	@Test
	public void launchWithoutPermissionAsksForCameraAndDenialStartsNothing()
	{
		MainActivity activity = launch(false);
		
		// Every view is shown before any permission answer arrives.
		for(int id : new int[] {R.id.button, R.id.on_back, R.id.bar_control, R.id.linearLayout_t, R.id.button_t, R.id.buttonm, R.id.layout_more})
		{
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(120, request.requestCode);
		assertArrayEquals(CAMERA, request.requestedPermissions);
		assertNothingStarted(activity);
		
		// A denial, a grant under the wrong request code 121 and an empty answer must all leave
		// nothing started; only code 120 with a grant counts.
		activity.onRequestPermissionsResult(120, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(121, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
		// An interrupted request answers with empty arrays.
		activity.onRequestPermissionsResult(120, new String[0], new int[0]);
		assertNothingStarted(activity);
	}
	
	@Test
	public void grantAnswerLightsTorchWiresButtonAndStartsLoop() throws InterruptedException
	{
		MainActivity activity = launch(false);
		// Touching at 0 puts the thumb at 0, which makes the blink delay 0 and keeps the light
		// steady once it comes on.
		touch(activity, 0);
		
		activity.onRequestPermissionsResult(120, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
		
		assertEquals(TORCH, flashMode());
		assertEquals(1, clicks);
		activity.findViewById(R.id.button).performClick();
		// Only the loop switches the flash off after a tap.
		assertTrue(waitForFlash(OFF));
	}
	
	// The README's start command.
	@Test
	public void grantedAtLaunchLightsTorchAndShowsIndicator() throws InterruptedException
	{
		MainActivity activity = launch(true);
		touch(activity, 0);
		
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(View.VISIBLE, indicatorOf(activity));
		assertEquals(1, clicks);
		assertTrue(activity.findViewById(R.id.button).hasOnClickListeners());
		assertFlashStays(TORCH);
	}
	
	@Test
	public void tapTurnsTorchOffAndOnAgain() throws InterruptedException
	{
		MainActivity activity = launch(true);
		touch(activity, 0);
		View button = activity.findViewById(R.id.button);
		
		button.performClick();
		assertEquals(R.drawable.off, imageOf(activity));
		assertEquals(View.INVISIBLE, indicatorOf(activity));
		// One sound from launch plus one per tap: 2 after the first tap, 3 after the second.
		assertEquals(2, clicks);
		assertFlashStays(OFF);
		
		button.performClick();
		assertEquals(R.drawable.on, imageOf(activity));
		assertEquals(View.VISIBLE, indicatorOf(activity));
		assertEquals(3, clicks);
		assertTrue(waitForFlash(TORCH));
		
		// Recreated, as on rotation: the old loop has stopped and no longer turns the new torch off.
		button.performClick();
		// The third tap turns the torch off; the recreated activity lights it again, and the torch
		// must stay on.
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFlashStays(TORCH);
	}
	
	@Test
	public void dragOnTrackSetsBlinkRateWithinTrackAndZeroMakesLightSteady() throws InterruptedException
	{
		MainActivity activity = launch(true);
		View track = activity.findViewById(R.id.linearLayout_t);
		View thumb = activity.findViewById(R.id.button_t);
		// max is the range the thumb's x may take inside the track.
		float max = track.getWidth() - thumb.getWidth();
		assertTrue(max > 0);
		
		// Adding half the thumb width centres the thumb on the finger, so thumb x is max/2 and the
		// delay is (max/2)/max × 1000 = 500 ms. Both OFF and TORCH then show up in turn.
		touch(activity, max / 2 + thumb.getWidth() / 2);
		assertEquals(max / 2, thumb.getX(), 0.01f);
		assertEquals(500f, MainActivity.getBlinkDelay(), 0.01f);
		assertTrue(waitForFlash(OFF));
		assertTrue(waitForFlash(TORCH));
		
		// A touch past the track clamps x to max, giving 1000 ms; a touch at -50 clamps x to 0,
		// giving 0 and a steady torch.
		touch(activity, track.getWidth() + 100);
		assertEquals(max, thumb.getX(), 0f);
		assertEquals(1000f, MainActivity.getBlinkDelay(), 0.01f);
		
		touch(activity, -50);
		assertEquals(0f, thumb.getX(), 0f);
		assertEquals(0f, MainActivity.getBlinkDelay(), 0f);
		assertFlashStays(TORCH);
	}
	
	@Test
	public void moreAppsOpensDeveloperPageOrDoesNothingWithoutApp()
	{
		MainActivity activity = launch(true);
		View more = activity.findViewById(R.id.layout_more);
		
		more.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", intent.getDataString());
		
		// With checkActivities on, startActivity throws when nothing resolves the intent; the
		// click must absorb that and start no activity.
		shadowOf(app).checkActivities(true);
		more.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
	
	// Refuses System.exit, so that the test JVM survives the back key.
	private static class NoExit extends SecurityManager
	{
		/**
		 * Stays null until checkExit records the status passed to System.exit.
		 */
		Integer status;
		
		/**
		 * An empty check lets every other permission through, including putting the old security
		 * manager back.
		 */
		@Override
		public void checkPermission(Permission perm)
		{
		}
		
		@Override
		public void checkExit(int status)
		{
			this.status = status;
			throw new SecurityException("exit");
		}
	}
	
	@Test
	public void backTurnsTorchOffAndEndsProcess()
	{
		MainActivity activity = launch(true);
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try
		{
			// onBackPressed has to end in System.exit(0); returning normally fails the test.
			activity.onBackPressed();
			fail("System.exit was not called");
		}
		catch(SecurityException e)
		{
			assertEquals(Integer.valueOf(0), noExit.status);
		}
		finally
		{
			System.setSecurityManager(null);
		}
		// Before exiting, the activity shows the off image and plays a second sound.
		assertEquals(R.drawable.off, imageOf(activity));
		assertEquals(2, clicks);
	}
	
	// A camera that another app holds.
	@Implements(Camera.class)
	public static class BusyCamera
	{
		@Implementation
		protected static Camera open()
		{
			throw new RuntimeException("Fail to connect to camera service");
		}
	}
	
	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraHeldByAnotherAppDoesNotCrashLaunch()
	{
		assertTrue(launch(true).findViewById(R.id.button).hasOnClickListeners());
	}
	
	@Test
	public void withoutFlashShowsErrorAndNeverLightsTorch() throws InterruptedException
	{
		// Overrides the flash feature that setUpPhone turned on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		MainActivity activity = launch(true);
		
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(alert).getTitle());
		assertEquals("Sorry, your device doesn't support flash light!", shadowOf(alert).getMessage());
		// The dismissal only takes effect after the main looper is idled.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		
		View button = activity.findViewById(R.id.button);
		// Taps still play sounds, but the flash must never reach torch mode during the 150 ms of
		// sampling.
		button.performClick();
		button.performClick();
		for(int i = 0; i < 30; i++)
		{
			Thread.sleep(5);
			assertNotEquals(TORCH, flashMode());
		}
	}
}
