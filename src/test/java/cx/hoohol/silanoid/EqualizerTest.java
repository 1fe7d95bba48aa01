/*
 * Robolectric tests of EqualizerActivity, run with PhoneEqualizer as a shadow and with the start,
 * renderer-list, pref and wait helpers of NotificationKeysTest. open reaches the screen as a user
 * does, from the renderer list's context item, and builds the started intent into an activity. The
 * tests move seek bars found by walking the view tree, pick options-menu items through menu and
 * choose presets through preset. They read the results from the equalizer in
 * SilService.sEqualizer, from the equalizer and equalizer_presets preferences, and from UPnP
 * actions on the AndroidRenderer. Each test ends by calling EqualizerActivity.release.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NotificationKeysTest.prefs;
import static cx.hoohol.silanoid.NotificationKeysTest.rendererItem;
import static cx.hoohol.silanoid.NotificationKeysTest.rendererList;
import static cx.hoohol.silanoid.NotificationKeysTest.start;
import static cx.hoohol.silanoid.NotificationKeysTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cybergarage.upnp.Action;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import host.Host;
import host.PhoneEqualizer;

/** J35: the equalizer from the Android Player's context menu, its presets in prefs and over UPnP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneEqualizer.class)
public class EqualizerTest {
	/**
	 * Depth-first in child order, so bars come in layout order; index 0 is the first band.
	 */
	static List<SeekBar> bars(android.view.View v) {
		List<SeekBar> l = new ArrayList<>();
		if (v instanceof SeekBar)
			l.add((SeekBar) v);
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				l.addAll(bars(((android.view.ViewGroup) v).getChildAt(i)));
		return l;
	}

	/**
	 * Each menu pick is followed by Host.run(200) before the test reads dialogs or levels.
	 */
	static void menu(EqualizerActivity eq, int item) {
		eq.onOptionsItemSelected(new RoboMenuItem(item));
		Host.run(200);
	}

	/**
	 * Clicks every row of the latest AlertDialog's list whose text equals name; if no row matches,
	 * nothing is clicked and the waitFor that follows fails.
	 */
	static void preset(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (name.equals(d.getListView().getItemAtPosition(i)))
				shadowOf(d).clickOnItem(i);
	}

	/** The renderer list, and the Android Player's context item "Equalizer". */
	static ActivityController<EqualizerActivity> open(Silanoid a) {
		rendererList(a);
		rendererItem(a, 35);
		// The intent the context item started is taken from the shadow application and built into
		// the activity here.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(EqualizerActivity.class, started).setup();
	}

	@Test
	public void equalizerBandsPresetsAndUpnpActions() throws Exception {
		Silanoid a = start();
		ActivityController<EqualizerActivity> c = open(a);
		EqualizerActivity eq = c.get();
		Equalizer e = (Equalizer) SilService.sEqualizer;
		// one seek bar per band, from -15 to +15 dB
		List<SeekBar> bars = bars(eq.getWindow().getDecorView());
		assertEquals(5, bars.size());
		assertTrue(Host.screen(eq.getWindow().getDecorView()).startsWith(" text: 60 Hz\neq_min_db text: -15 dB\n"));
		// A maximum of 3000 over -15 to +15 dB is one step per 1/100 dB, so progress 1500 is 0 dB
		// and 2100 is +6 dB, which the equalizer holds as band level 600 millibels.
		assertEquals(3000, bars.get(0).getMax());
		// the user raises the first band by 6 dB and saves that as "Mine"
		bars.get(0).setProgress(2100);
		assertEquals(600, e.getBandLevel((short) 0));
		menu(eq, R.id.eq_save);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.textEditEdit)).setText("Mine");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);
		String saved = prefs().getString("equalizer_presets", "");
		// A saved preset is stored as its name, an ampersand, then the equalizer's settings
		// string, where band1Level is 600 for the raised band.
		assertTrue(saved, saved.startsWith("Mine&SurrogateEqualizer;curPreset=-1;numBands=5;band1Level=600;"));
		menu(eq, R.id.eq_reset);
		assertEquals(1500, bars.get(0).getProgress());
		assertEquals(0, e.getBandLevel((short) 0));
		// the phone's presets and the custom one
		menu(eq, R.id.eq_presets);
		preset("Mine");
		waitFor("Mine chosen", () -> bars.get(0).getProgress() == 2100);
		menu(eq, R.id.eq_presets);
		preset("Rock");
		// Rock puts the first band at progress 2000, that is +5 dB on the same scale.
		waitFor("Rock chosen", () -> bars.get(0).getProgress() == 2000);

		// the same presets over UPnP, on the renderer started from its context item
		rendererItem(a, 13);
		// ListPresets on instance 0 gives the phone's presets and then the custom one,
		// comma-separated; SelectPreset Mine sets band 0 back to 600, and the equalizer pref then
		// records curCustom=Mine.
		AndroidRenderer r = (AndroidRenderer) SilService.service.getRenderer();
		Action list = r.getAction("ListPresets");
		list.setArgumentValue("InstanceID", "0");
		assertTrue(list.postControlAction());
		assertEquals("Normal,Jazz,Rock,Mine", list.getArgument("CurrentPresetNameList").getValue());
		Action select = r.getAction("SelectPreset");
		select.setArgumentValue("InstanceID", "0");
		select.setArgumentValue("PresetName", "Mine");
		assertTrue(select.postControlAction());
		assertEquals(600, e.getBandLevel((short) 0));
		saved = prefs().getString("equalizer", "");
		assertTrue(saved, saved.startsWith("SurrogateEqualizer;curCustom=Mine;curPreset=-1;"));

		// deleting the current custom preset; leaving keeps the levels
		menu(eq, R.id.eq_presets);
		preset("Mine");
		waitFor("Mine chosen again", () -> bars.get(0).getProgress() == 2100);
		menu(eq, R.id.eq_delete);
		// Deleting Mine leaves the presets pref as an empty string rather than removing it, as the
		// null default shows.
		assertEquals("", prefs().getString("equalizer_presets", null));
		eq.finish();
		c.pause();
		// After finish and pause the stored settings keep band1Level 600 and no longer name a
		// current custom preset.
		assertEquals("SurrogateEqualizer;curPreset=-1;numBands=5;band1Level=600;band2Level=0;band3Level=0;band4Level=0;band5Level=0",
				prefs().getString("equalizer", ""));
		EqualizerActivity.release(); // the shared equalizer is static: none is left for later tests
	}

	@Test
	public void presetNamesEmptyOrWithAmpersandLoadAgainAndNoSessionHasNoMenu() throws Exception {
		// Built without the renderer's intent, the activity has no audio session, so
		// onPrepareOptionsMenu returns false.
		EqualizerActivity none = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		assertFalse(none.onPrepareOptionsMenu(new RoboMenu(none)));

		ActivityController<EqualizerActivity> c = open(start());
		EqualizerActivity eq = c.get();
		// Each pass resets the levels and saves under the name: first R&B, which holds the
		// ampersand used between name and settings, then the empty string.
		for (String name : new String[] { "R&B", "" }) {
			menu(eq, R.id.eq_reset);
			menu(eq, R.id.eq_save);
			AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) save.findViewById(R.id.textEditEdit)).setText(name);
			save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.run(200);
		}
		// the empty-named preset is chosen and kept on leaving; the screen opens again with both presets
		menu(eq, R.id.eq_presets);
		preset("");
		eq.finish();
		c.pause().stop().destroy();
		// Rebuilt from the same intent, the screen reloads the presets from prefs: the phone's
		// presets first, then the empty-named one before R&B.
		eq = Robolectric.buildActivity(EqualizerActivity.class, eq.getIntent()).setup().get();
		menu(eq, R.id.eq_presets);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < d.getListView().getCount(); i++)
			names.add(d.getListView().getItemAtPosition(i));
		assertEquals(Arrays.asList("Normal", "Jazz", "Rock", "", "R&B"), names);
		EqualizerActivity.release();
	}
}
