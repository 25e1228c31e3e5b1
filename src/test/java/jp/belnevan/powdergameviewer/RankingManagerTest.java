/*
 * Tests RankingManager, built from a Context, a stage count and an entry count per stage. The
 * tests check where insert places a score, what out-of-range stages and entries give, and that
 * save() lets a second instance built on the same Context read the table back.
 */
package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void insertKeepsScoreOrderAndGivesTiesToTheNewEntry() {
		RankingManager ranking = new RankingManager(context, 2, 3);
		// Traced: 50 goes to 0; 90 goes to 0 and pushes 50 to 1; the next 50 goes to 1, ahead of
		// the older 50, which moves to 2; 10 is lower than all three full slots, so it gets -1.
		assertEquals(0, ranking.insert(0, 50, 1, 1, 1));
		assertEquals(0, ranking.insert(0, 90, 2, 2, 2));
		assertEquals(1, ranking.insert(0, 50, 3, 3, 3)); // tie: the new one goes first
		assertEquals(-1, ranking.insert(0, 10, 4, 4, 4)); // below all three
		assertEquals(90, ranking.getScore(0, 0));
		assertEquals(3, ranking.getTime(0, 1));
		assertEquals(1, ranking.getLevel(0, 2));
		assertEquals(0, ranking.getScore(1, 0));
		// With two stages, stage 2 is out of range and insert gives -1; entry index 3 with three
		// entries reads back as 0.
		assertEquals(-1, ranking.insert(2, 10, 0, 0, 0));
		assertEquals(0, ranking.getCombo(0, 3));
	}

	@Test
	public void saveThenLoadKeepsEachStage() {
		RankingManager ranking = new RankingManager(context, 2, 2);
		// Unlike insert, set writes straight into the given stage and slot.
		ranking.set(0, 0, 70, 11, 2, 5);
		ranking.insert(1, 40, 12, 3, 6);
		ranking.save();
		RankingManager loaded = new RankingManager(context, 2, 2);
		assertEquals(70, loaded.getScore(0, 0));
		assertEquals(5, loaded.getCombo(0, 0));
		assertEquals(40, loaded.getScore(1, 0));
		assertEquals(6, loaded.getCombo(1, 0));
		assertEquals(0, loaded.getScore(1, 1));
	}
}
