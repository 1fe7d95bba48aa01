/*
 * Shows one slider per equalizer band for an audio session and keeps the equalizer settings in the
 * default shared preferences. The equalizer lives in SilService.sEqualizer, which the activity and
 * the static helpers share. It is created on first use from a session id and dropped by release().
 * The current levels are saved as a ';'-separated key=value string under "equalizer" when the
 * activity finishes, and init applies them again. Named custom presets are kept under
 * "equalizer_presets". getStringProperties and setStringProperties convert between that string and
 * the equalizer state.
 */
package cx.hoohol.silanoid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cx.hoohol.silanoid.gui.GuiUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

@TargetApi(9)
public class EqualizerActivity extends Activity {
	private static final String TAG = "EqualizerActivity";
	/**
	 * Stays -1 unless the intent carries a positive "sessionId"; with no session, onCreate builds
	 * no UI and mEqualizer stays null.
	 */
	private int mSessionId = -1;
	private Equalizer mEqualizer;
	private LinearLayout mLinearLayout;
	/**
	 * True while there are no saved settings or after a menu reset; onPause then stores an empty
	 * string, which init skips.
	 */
	private boolean mReset = true;
	/**
	 * Band level range in millibels, filled in by setupEqualizerFxAndUI; a bar's progress is the
	 * band level minus mMinEQLevel.
	 */
	private short mMinEQLevel = 0;
	private short mMaxEQLevel = 1;
	private Vector<SeekBar> mBars;
	/**
	 * Maps each custom preset name to its settings string, kept in sorted name order by the
	 * TreeMap.
	 */
	private Map<String, String> mCustomPresets = null;
	/**
	 * Name of the custom preset currently applied, or null.
	 */
	private String mCustomPreset = null;
	/**
	 * Index of the native preset currently applied, or -1.
	 */
	private short mPreset = -1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("sessionId")) {
			mSessionId = intent.getIntExtra("sessionId", 0);
			Log.v(TAG, "sessionId: "+mSessionId);
		}

		if (mSessionId > 0) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			mLinearLayout = new LinearLayout(this);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mBars = new Vector<SeekBar>();
			
			setContentView(mLinearLayout);
			
			getCustomPresets();
			setupEqualizerFxAndUI();
		}
	}

	private void setupEqualizerFxAndUI() {
		if (SilService.sEqualizer != null) {
			// Reuses the shared equalizer if one exists, so its current levels are what the
			// sliders show.
			mEqualizer = (Equalizer) SilService.sEqualizer;
		} else {
			// Create the Equalizer object (an AudioEffect subclass) and attach it to our media player,
			// with a default priority (0).
			mEqualizer = new Equalizer(0, mSessionId);
			mEqualizer.setEnabled(true);
			SilService.sEqualizer = mEqualizer;
		}

		String settings = PreferenceManager.getDefaultSharedPreferences(this).getString("equalizer", "");
		mReset = settings.equals("");
		// With real false, this only reads back the curCustom name; no levels are applied here.
		mCustomPreset = setStringProperties(mEqualizer, settings, false);
		try {
			// getCurrentPreset can throw; mPreset then keeps its previous value.
			mPreset = mEqualizer.getCurrentPreset();
		} catch (Exception e) { }

		// Set band level ranges
		short bands = mEqualizer.getNumberOfBands();

		// get the level ranges to be used in setting the band level
		// (the EQ receives its band levels in millibels)
		mMinEQLevel = mEqualizer.getBandLevelRange()[0];
		mMaxEQLevel = mEqualizer.getBandLevelRange()[1];

		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		// For each band set up a fader
		for (short i = 0; i < bands; i++) {
			final short band = i;

			// Set up the band frequency label
			TextView freqTextView = new TextView(this);
			freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			// getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
			freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");
			mLinearLayout.addView(freqTextView);

			// Set up the Seek Bar for this band
			View item = factory.inflate(R.layout.eq_seekbar, null);

			TextView textMin = (TextView) item.findViewById(R.id.eq_min_db);
			TextView textMax = (TextView) item.findViewById(R.id.eq_max_db);
			SeekBar bar = (SeekBar) item.findViewById(R.id.eq_seek_bar);
			textMin.setText((mMinEQLevel / 100) + " dB");
			textMax.setText((mMaxEQLevel / 100) + " dB");

			mBars.add(bar);
			// Example: a range of -1500 to 1500 millibels gives a bar of 0..3000, and a level of 0
			// sits at progress 1500.
			bar.setMax(mMaxEQLevel - mMinEQLevel);
			bar.setProgress(mEqualizer.getBandLevel(band) - mMinEQLevel);
			// The listener is attached after the first setProgress, so the initial position does
			// not write back to the equalizer.
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					mEqualizer.setBandLevel(band, (short) (mMinEQLevel + value));
					// Moves made by updateBars arrive with fromUser false and keep the preset
					// state; only a drag clears the active preset names and the reset flag.
					if (fromUser) {
						mCustomPreset = null;
						mPreset = -1;
						mReset = false;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) { }

				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			mLinearLayout.addView(item);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each preparation, so the removed items follow the current preset
		// state.
		menu.clear();
		// without a session there is no equalizer for the items to act on
		if (mEqualizer == null) {
			return false;
		}
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.equalizer_option, menu);
		// Delete is offered only while a custom preset is active, and save only while none is.
		if (mCustomPreset == null) {
			menu.removeItem(R.id.eq_delete);
		}
		// The presets item is hidden when there are neither native nor custom presets to choose
		// from.
		if (mEqualizer.getNumberOfPresets() <= 0 &&
				(mCustomPresets == null || mCustomPresets.size() == 0)) {
			menu.removeItem(R.id.eq_presets);
		}
		if (mCustomPreset != null) {
			menu.removeItem(R.id.eq_save);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.eq_reset:
			// reset level of each band to 0
			for (short band = 0; band < mEqualizer.getNumberOfBands(); band++) {
				// Level 0 millibels is flat; updateBars then moves the sliders without their
				// listener counting it as a user edit.
				mEqualizer.setBandLevel(band, (short) 0);
			}
			mCustomPreset = null;
			mPreset = -1;
			updateBars();
			mReset = true;
			break;
		case R.id.eq_presets:
			selectPreset();
			break;
		case R.id.eq_save:
			saveCustom();
			// Fall through:
		case R.id.eq_delete:
			deleteCustom();
			// Fall through:
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	protected void onPause() {
		super.onPause();
		// Settings are written only when the activity is finishing, not on every pause.
		if (isFinishing() && mEqualizer != null) {
			String settings = "";
			try {
				if (!mReset) {
					settings = getStringProperties(mEqualizer, mCustomPreset);
					Log.v(TAG, "surrogateSettings = '" + getStringProperties(mEqualizer, mCustomPreset) + "'");
				}
			} catch (Exception e) { }
		    // If building the string fails, the empty string is stored, as after a reset.
		    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		    editor.putString("equalizer", settings);
		    editor.commit();
		}
	}

	private static Map<String, String> getCustomPresets(Context ctxt) {
		Map<String, String> presets = new TreeMap<String, String>();
		String customs = PreferenceManager.getDefaultSharedPreferences(ctxt).getString("equalizer_presets", "");
		if (!customs.equals("")) {
			// The stored form is name&settings&name&settings&, with each name URI-encoded so an
			// '&' in it stays apart. The trailing empty piece is dropped by split.
			String[] cs = customs.split("&");
			for (int i=0; i<cs.length; i+=2) {
				// Names are decoded; the settings strings are stored as they are.
				presets.put(Uri.decode(cs[i]), cs[i+1]);
			}
		}
		return presets;
	}

	private void getCustomPresets() {
		mCustomPresets = getCustomPresets(this);
	}

	private void putCustomPresets() {
		String customs = "";
		if (mCustomPresets != null && mCustomPresets.size() > 0) {
			for (Map.Entry<String, String> entry : mCustomPresets.entrySet()) {
				// Each entry ends with '&', which gives the trailing empty piece that split drops
				// on reading.
				customs += Uri.encode(entry.getKey()) + "&" + entry.getValue() + "&";
			}
		}
		// An empty map is stored as the empty string, which getCustomPresets reads back as no
		// presets.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("equalizer_presets", customs);
		editor.commit();
	}

	/**
	 * Returns native preset names first, by index, then custom names in sorted order, or null
	 * without a positive session; it creates the shared equalizer if none exists.
	 */
	public static String[] listPresets(Context ctxt, int sessionId) {
		if (sessionId > 0) {
			Equalizer e = (Equalizer) SilService.sEqualizer;
			if (e == null) {
				e = new Equalizer(0, sessionId);
				e.setEnabled(true);
				SilService.sEqualizer = e;
			}
			Map<String, String> presets = getCustomPresets(ctxt);
			String[] list = new String[e.getNumberOfPresets() + presets.size()];
			short i = 0;
			for (; i<e.getNumberOfPresets(); i++) {
				list[i] = e.getPresetName(i);
			}
			for (String k : presets.keySet()) {
				list[i++] = k;
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Applies a preset by name to the shared equalizer and saves the resulting state under
	 * "equalizer", which is what the activity and init load next. Native names are checked first,
	 * so a custom preset sharing a native name is never applied here; nothing happens when no
	 * equalizer exists or the name is unknown.
	 */
	public static void selectPreset(Context ctxt, String preset) {
		short npreset = -1;
		String cpreset = null;
		Equalizer eq = (Equalizer) SilService.sEqualizer;
		if (eq != null) {
			for (short i=0; i<eq.getNumberOfPresets(); i++) {
				if (preset.equals(eq.getPresetName(i))) {
					eq.usePreset(i);
					npreset = i;
				}
			}
			if (npreset < 0) {
				Map<String, String> cstm = getCustomPresets(ctxt);
				String cs = cstm.get(preset);
				if (cs != null) {
					setStringProperties(eq, cs, true);
					cpreset = preset;
				}
			}

			if (npreset >= 0 || cpreset != null) {
				String str = getStringProperties(eq, cpreset);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctxt).edit();
				editor.putString("equalizer", str);
				editor.commit();
			}
		}
	}

	/**
	 * Restores the saved settings into the shared equalizer, creating it for the session if
	 * needed; with no saved settings or no positive session, it creates nothing.
	 */
	public static void init(Context ctxt, int sessionId) {
		if (sessionId > 0) {
			String settings = PreferenceManager.getDefaultSharedPreferences(ctxt).getString("equalizer", "");
			if (!settings.equals("")) {
				Equalizer e = (Equalizer) SilService.sEqualizer;
				if (e == null) {
					e = new Equalizer(0, sessionId);
					e.setEnabled(true);
					SilService.sEqualizer = e;
				}
				setStringProperties(e, settings, true);
			}
		}
	}

	/**
	 * After this, the next user of the shared equalizer creates a new one.
	 */
	public static void release() {
		if (SilService.sEqualizer != null) {
			Equalizer e = (Equalizer) SilService.sEqualizer;
			e.release();
			SilService.sEqualizer = null;
		}
	}

	private void deleteCustom() {
		// Removes the active custom preset from the map and persists the shortened map.
		if (mCustomPreset != null) {
			mCustomPresets.remove(mCustomPreset);
			putCustomPresets();
			mCustomPreset = null;
		}
	}

	private void saveCustom() {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.text_edit, null);
		String preset = "Custom";
		TextView tv = (TextView) textEntryView.findViewById(R.id.textEditTitle);
		EditText et = (EditText) textEntryView.findViewById(R.id.textEditEdit);
		tv.setText("Custom Preset Name");
		et.setText(preset);
		// The default name is fully selected, so typing replaces it.
		et.setSelection(0,preset.length());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save As Custom Preset");
		builder.setIcon(R.drawable.icon);
		builder.setView(textEntryView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mPreset = -1;
						mCustomPreset = et.getText().toString();
						// Saving under an existing name overwrites that preset; the stored string
						// carries no curCustom name.
						mCustomPresets.put(mCustomPreset, getStringProperties(mEqualizer, null));
						putCustomPresets();
					}
				});
		AlertDialog alert = builder.create();
		// Forces the soft keyboard open once the name field gains focus.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
		alert.show();
	}

	/**
	 * The list order matches listPresets, with native presets by index and then custom names;
	 * setPreset relies on that order to tell the two kinds apart.
	 */
	private void selectPreset() {
		short npresets = mEqualizer.getNumberOfPresets();
		String[] items = new String[npresets + mCustomPresets.size()];
		short i=0;
		for (; i<npresets; i++) {
			items[i] = mEqualizer.getPresetName(i);
		}
		for (String k : mCustomPresets.keySet()) {
			items[i++] = k;
		}
		GuiUtil.select(this, "Select Preset", items, this, "setPreset");
	}

	public void setPreset(Integer which, String item) {
		// An index at or past the native count refers to a custom preset, which is looked up by
		// its name.
		if (which < mEqualizer.getNumberOfPresets()) {
			mCustomPreset = null;
			mPreset = which.shortValue();
			mEqualizer.usePreset(which.shortValue());
		} else {
			mPreset = -1;
			mCustomPreset = item;
			setStringProperties(mEqualizer, mCustomPresets.get(mCustomPreset), true);
		}
		updateBars();
		mReset = false;
	}

	private void updateBars() {
		// mBars holds one bar per band in band order, as setupEqualizerFxAndUI added them.
		for (short band=0; band < mEqualizer.getNumberOfBands(); band++) {
			Log.v(TAG, "updateBar "+band);
			mBars.get(band).setProgress(mEqualizer.getBandLevel(band) - mMinEQLevel);
		}
	}

	/**
	 * Builds, for example,
	 * "SurrogateEqualizer;curCustom=Mine;curPreset=-1;numBands=2;band1Level=300;band2Level=-200",
	 * with bands numbered from 1 and levels in millibels; curCustom appears only when cpreset is
	 * given.
	 */
	static String getStringProperties(Equalizer eq, String cpreset) {
		short numBands = eq.getNumberOfBands();
		short curPreset = -1;
		try {
			curPreset = eq.getCurrentPreset();
		} catch (Exception e) { }

		String surrogateSettings = "SurrogateEqualizer";
		if (cpreset != null) {
			surrogateSettings = surrogateSettings + ";curCustom=" + cpreset;
		}
		surrogateSettings = surrogateSettings + ";curPreset=" + curPreset;

		surrogateSettings = surrogateSettings + ";numBands=" + numBands;

		for (short band = 0; band < numBands; band++) {
			surrogateSettings = surrogateSettings + ";band" + (band + 1) + "Level=" + eq.getBandLevel(band);
		}

		Log.v(TAG, "getStringProperties: " + surrogateSettings);
		return surrogateSettings;
	}

	/**
	 * Walks the entries in order and returns the curCustom value or null. With real true, a
	 * curPreset of 0 or more selects that native preset, and the band entries are then skipped.
	 * Otherwise the band entries set bands 0, 1, ... in the order they appear, whatever number
	 * their key carries. curPreset must come before the bands, as getStringProperties writes it,
	 * and numBands is ignored because it does not start with "band".
	 */
	static String setStringProperties(Equalizer eq, String settings, boolean real) {
		Log.v(TAG, "getStringProperties: " + settings);

		short bandIndex = 0;
		short curPreset = -1;
		String cpreset = null;
		for (String setting : settings.split(";")) {
			// the limit keeps an empty value, as an empty custom preset name gives
			String[] varValue = setting.split("=", 2);
			if (varValue[0].equals("curCustom")) {
				cpreset = varValue[1];
			}
			if (real && varValue[0].equals("curPreset")) {
				curPreset = (short)Util.toInt(varValue[1], -1);
				if (curPreset >= 0) {
					eq.usePreset(curPreset);
				}
			}
			// band levels are only applied when no native preset is active
			if (real && varValue[0].startsWith("band")) {
				if (curPreset < 0) {
					eq.setBandLevel(bandIndex++, (short)Util.toInt(varValue[1]));
				}
			}
		}

		return cpreset;
	}
}
