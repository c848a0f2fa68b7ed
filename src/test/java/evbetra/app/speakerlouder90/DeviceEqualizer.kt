package evbetra.app.speakerlouder90

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

/**
 * The device's equalizer under Robolectric (registered in robolectric.properties): the stock shadow
 * answers a band parameter that was never set with 4 bytes, which Equalizer.getBandLevel's 2-byte
 * value can't hold; a device reports a level range, band levels and centre frequencies, and refuses
 * a band level outside its range.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // Duplicated so reading moves nothing in the caller's buffer; native order is how
        // AudioEffect packs parameters.
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        return when (p.getInt(0)) {
            // Ids 1, 2 and 3 are Equalizer's level range, band level and centre frequency; the
            // range is two shorts.
            1 -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(-1500) + AudioEffect.shortToByteArray(1500)))
            2 -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(0)))
            // Centre frequencies are in milliHertz, 60 Hz to 14 kHz; the int at offset 4 is the
            // band index, 0..4, and any other index throws.
            3 -> Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(intArrayOf(60000, 230000, 910000, 3600000, 14000000)[p.getInt(4)])))
            else -> super.getDefaultParameter(parameter)
        }
    }

    /** A band level outside the range is refused, as a device does (ERROR_BAD_VALUE). */
    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val bandLevel = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == 2
        // The level is the short at the start of the value; this is the same range that 352
        // reports.
        if (bandLevel && ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).short !in -1500..1500) return AudioEffect.ERROR_BAD_VALUE
        return super.native_setParameter(psize, param, vsize, value)
    }
}
