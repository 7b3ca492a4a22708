package sova.x.mods.audio;

import java.util.List;

import com.vk.music.model.MusicModelImpl;

import sova.x.audio.AudioFacade;
import sova.x.audio.player.SavedTrack;

/**
 * Music without the network: when the user's own music page fails to load and has nothing to show,
 * it shows the tracks saved on the device.
 */
public final class AudioMod {

    private AudioMod() {
    }

    /** True when the saved tracks were handed to the page instead of the failed load. */
    public static boolean loadSaved(MusicModelImpl model) {
        if (!model.isEditable() || model.getTracks() != null) {
            return false;
        }
        List<SavedTrack> saved = AudioFacade.getSavedTracks();
        if (saved.isEmpty()) {
            return false;
        }
        model.setSavedTracks(saved);
        return true;
    }
}
