// The phone's audio equalizer engine, as the host's shadow of android.media.audiofx.Equalizer (tests name it
// in @Config(shadows = ...)). Robolectric's own shadow answers only the band and preset counts and gives a
// 4-byte zero for the rest, which breaks the 2-byte band levels. This one keeps the engine's state: five
// bands of -15..+15 dB with their centre frequencies, and named presets whose levels usePreset applies;
// setting a band level leaves the preset (current preset -1), as the engine does.
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
	static final int[] CENTER_MHZ = { 60000, 230000, 910000, 3600000, 14000000 };
	static final String[] PRESETS = { "Normal", "Jazz", "Rock" };
	static final short[][] LEVELS = { { 300, 0, 0, 0, 300 }, { 400, 200, -200, 200, 500 },
			{ 500, 300, -100, 300, 500 } };

	private short[] mLevels = new short[CENTER_MHZ.length];
	private short mPreset = -1;

	private static int arg(byte[] b, int i) {
		return b.length >= 4 * (i + 1) ? ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).getInt(4 * i) : 0;
	}

	@Implementation
	@Override
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		short v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
		if (arg(param, 0) == Equalizer.PARAM_BAND_LEVEL) {
			mLevels[arg(param, 1)] = v;
			mPreset = -1;
		} else if (arg(param, 0) == Equalizer.PARAM_CURRENT_PRESET) {
			mPreset = v;
			mLevels = LEVELS[v].clone();
		}
		return AudioEffect.SUCCESS;
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		byte[] p = param.array();
		int i = arg(p, 1);
		switch (arg(p, 0)) {
		case Equalizer.PARAM_NUM_BANDS:
			return answer(AudioEffect.shortToByteArray((short) CENTER_MHZ.length));
		case Equalizer.PARAM_LEVEL_RANGE:
			return answer(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500)
					.putShort((short) 1500).array());
		case Equalizer.PARAM_BAND_LEVEL:
			return answer(AudioEffect.shortToByteArray(mLevels[i]));
		case Equalizer.PARAM_CENTER_FREQ:
			return answer(AudioEffect.intToByteArray(CENTER_MHZ[i]));
		case Equalizer.PARAM_CURRENT_PRESET:
			return answer(AudioEffect.shortToByteArray(mPreset));
		case Equalizer.PARAM_GET_NUM_OF_PRESETS:
			return answer(AudioEffect.shortToByteArray((short) PRESETS.length));
		case Equalizer.PARAM_GET_PRESET_NAME:
			return answer((PRESETS[i] + "\0").getBytes());
		default:
			return Optional.empty();
		}
	}

	private static Optional<ByteBuffer> answer(byte[] b) {
		return Optional.of(ByteBuffer.wrap(b));
	}
}
