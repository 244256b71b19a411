package noad.star.flashlightfree;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer
{	
	private Context context;
	private MediaPlayer player;

	public SoundPlayer(Context context)
	{
		this.context = context;
	}
	
	public void play()
	{
		// Each call creates a new MediaPlayer and plays the clip from the start.
		player = MediaPlayer.create(context, R.raw.on);
		player.start();
	}
}
