package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.LocalLibraryTest.LOCAL;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.pick;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import host.Host;
import host.RealTimeSleep;

/** J24 (renderer list), J25 and J44: the play queue is played, reordered, pruned, shuffled and sorted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class QueueTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queueIsPlayedShuffledReorderedPrunedAndSorted() throws Exception {
		Silanoid a = LocalLibraryTest.start(new File(tmp.getRoot(), "sdcard")).get();
		ListView q = queue(a, "All tracks");
		assertEquals(asList("Breeze", "Dawn", "Dusk", "Gale", "Noon"), rows(q));

		// a tap plays the entry
		q.performItemClick(null, 1, 0);
		playing(a, "Dawn");
		a.findViewById(R.id.east_playlist).performClick();
		Host.run(300);

		// shuffling the rest keeps the entries up to the one playing; the button shuffles all
		List<String> before = rows(q);
		for (int i = 0; i < 20 && rows(q).equals(before); i++)
			sort(a, 8);
		assertEquals(before.subList(0, 2), rows(q).subList(0, 2));
		assertEquals(sorted(before), sorted(rows(q)));
		before = rows(q);
		for (int i = 0; i < 20 && rows(q).equals(before); i++)
			a.findViewById(R.id.shuffle).performClick();
		assertNotEquals(before, rows(q));
		assertEquals(sorted(before), sorted(rows(q)));

		// sorting by title, then dragging an entry by its handle
		sort(a, 1);
		drag(q, 0, 3);
		assertEquals(asList("Dawn", "Dusk", "Gale", "Breeze", "Noon"), rows(q));

		// a long press on the remove button shows check boxes; the checked entries go
		a.findViewById(R.id.sub1).performLongClick();
		Host.run(300);
		check(q, 1);
		check(q, 2);
		a.findViewById(R.id.sub1).performClick();
		Host.run(300);
		assertEquals(asList("Dawn", "Breeze", "Noon"), rows(q));

		// each other key of the sort dialog
		String[][] sorts = {
			{ "1", "Breeze", "Dawn", "Noon" }, // title
			{ "2", "Dawn", "Noon", "Breeze" }, // artist
			{ "7", "Breeze", "Noon", "Dawn" }, // reverse
			{ "9", "Noon", "Dawn", "Breeze" }, // composer
			{ "5", "Dawn", "Breeze", "Noon" }, // track
			{ "3", "Dawn", "Noon", "Breeze" }, // album, then track
			{ "7", "Breeze", "Noon", "Dawn" },
			{ "4", "Noon", "Dawn", "Breeze" }, // date
			{ "6", "Noon", "Dawn", "Breeze" }, // type
		};
		for (String[] s : sorts) {
			sort(a, Integer.parseInt(s[0]));
			assertEquals("key " + s[0], asList(s).subList(1, 4), rows(q));
		}
		before = rows(q);
		for (int i = 0; i < 20 && rows(q).equals(before); i++)
			sort(a, 0);
		assertEquals(sorted(before), sorted(rows(q)));

		// a sideways swipe removes an entry
		String gone = rows(q).get(0);
		View row = q.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2;
		touch(q, row.getWidth() * 0.7f, y, row.getWidth() * 0.1f, y);
		assertEquals(2, rows(q).size());
		assertFalse(rows(q).contains(gone));
	}

	@Test
	public void genreSortsByGenre() {
		MediaQueue q = new MediaQueue();
		for (String g : asList("Rock", "Jazz", "Pop", "Blues", "Soul", "Funk")) {
			MediaObject mo = new MediaObject();
			mo.setMetaData("upnp:genre", g);
			q.add(mo);
		}
		MediaQueue.sort(q, MediaQueue.GENRE);
		List<String> genres = new ArrayList<>();
		for (MediaObject mo : q)
			genres.add(mo.getMetaData("upnp:genre"));
		assertEquals(asList("Blues", "Funk", "Jazz", "Pop", "Rock", "Soul"), genres);
	}

	/** Adds the checked tracks of an Audio folder to the queue and shows it, played on Android Player. */
	static ListView queue(Silanoid a, String... path) {
		List<String> p = new ArrayList<>(asList(LOCAL, "Audio"));
		p.addAll(asList(path));
		open(a, p.toArray(new String[0]));
		a.findViewById(R.id.add2).performClick();
		a.findViewById(R.id.east_playlist).performClick();
		Host.run(300);
		ListView q = a.findViewById(R.id.playlist);
		// without a renderer, the list shows the renderers: a tap chooses one
		for (int i = 0; a.getPlayer().getRenderer() == null && i < q.getAdapter().getCount(); i++)
			if (((MediaObject) q.getAdapter().getItem(i)).getDevice() instanceof AndroidRenderer) {
				q.performItemClick(null, i, 0);
				Host.run(300);
			}
		return q;
	}

	static void playing(Silanoid a, String title) {
		for (int i = 0; i < 100 && !(a.getPlayer().isPlaying()
				&& title.equals(a.getPlayer().getCurrentItem().getTitle())); i++)
			Host.run(50);
		Host.run(100);
		assertTrue(a.getPlayer().isPlaying());
		assertEquals(title, ((TextView) a.findViewById(R.id.title)).getText().toString());
	}

	static void sort(Silanoid a, int key) {
		a.findViewById(R.id.shuffle).performLongClick();
		Host.run(100);
		pick(key);
	}

	static void check(ListView q, int row) {
		q.getChildAt(row - q.getFirstVisiblePosition()).findViewById(R.id.pl_check).performClick();
	}

	/** Touches the drag handle of row from, moves to row to and lets go. */
	static void drag(ListView q, int from, int to) {
		View row = q.getChildAt(from - q.getFirstVisiblePosition());
		View handle = row.findViewById(R.id.pl_icon);
		int x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2;
		int y = row.getTop() + handle.getTop() + handle.getHeight() / 2;
		View target = q.getChildAt(to - q.getFirstVisiblePosition());
		int y2 = target.getTop() + target.getHeight() / 2;
		touch(q, x, y, x, y2);
	}

	/** A touch at (x, y) that moves to (x2, y2) and lets go there. */
	static void touch(View v, float x, float y, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		Host.run(300);
	}

	static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<>(l);
		Collections.sort(s);
		return s;
	}
}
