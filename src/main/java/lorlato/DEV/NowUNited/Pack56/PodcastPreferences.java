/*
 * Reads the player_type preference as a PlayerType, STREAM when unset.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choices for the audio player.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        // A stored name that no constant has makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
