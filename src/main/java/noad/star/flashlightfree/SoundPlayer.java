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
		// Each call releases the previous MediaPlayer, creates a new one and plays the clip from
		// the start.
		if(player != null)
		{
			player.release();
		}
		player = MediaPlayer.create(context, R.raw.on);
		player.start();
	}
}
