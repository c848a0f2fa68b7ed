package evbetra.app.speakerlouder90

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

/**
 * The device's equalizer under Robolectric (registered in robolectric.properties): the stock shadow
 * answers a band parameter that was never set with 4 bytes, which Equalizer.getBandLevel's 2-byte
 * value can't hold; a device reports a level range, band levels and centre frequencies.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        return when (p.getInt(0)) {
            1 -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(-1500) + AudioEffect.shortToByteArray(1500)))
            2 -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(0)))
            3 -> Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(intArrayOf(60000, 230000, 910000, 3600000, 14000000)[p.getInt(4)])))
            else -> super.getDefaultParameter(parameter)
        }
    }
}
