// Stand-in for the phone's audio service, the part Robolectric's AudioManager lacks: the vibrate
// settings (AudioManager.get/setVibrateSetting), kept per vibrate type as the service keeps them.
// Tests and the start use it with @Config(shadows = AudioStandIn.class).
package standin;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioStandIn extends ShadowAudioManager {
    private final int[] vibrateSettings = new int[2];

    @Implementation
    protected int getVibrateSetting(int vibrateType) {
        return vibrateSettings[vibrateType];
    }

    @Implementation
    protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
        vibrateSettings[vibrateType] = vibrateSetting;
    }
}
