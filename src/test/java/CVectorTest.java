/*
 * Unit checks of CVector with worked numbers: a vector slowed by repeated setAbs calls keeps its
 * signs and its stored direction down to zero, setDir caps only lengths over its maximum, and the
 * integer square root rounds down at a perfect square's edge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The vector rules movement rests on: friction to a stop, the speed cap, the direction kept. */
public class CVectorTest
{
	@Test
	public void frictionSlowsInTheSameDirectionAndStopsWithoutTurning()
	{
		CVector v = new CVector();
		v.setDir(-300, 400, 1000);
		assertEquals(500, v.abs());
		// The direction is (-600, 800) per mille, so length 250 gives -600*250/1000 = -150 and
		// 800*250/1000 = 200.
		v.setAbs(250);
		assertEquals(-150, v.vx);
		assertEquals(200, v.vy);
		for (int i = 0; i < 200; i++)
		{
			v.setAbs(v.abs() - 2);
			assertTrue(v.vx <= 0 && v.vy >= 0);
		}
		assertEquals(0, v.abs());
		assertEquals(-600, v.cos);
		assertEquals(800, v.sin);
	}

	@Test
	public void setDirCapsTheLengthAndKeepsShorterVectorsAsGiven()
	{
		CVector v = new CVector();
		v.setDir(30, 40, 80);
		assertEquals(30, v.vx);
		assertEquals(40, v.vy);
		v.setDir(300, 400, 80);
		// (300, 400) has length 500, over the cap of 80, so 600*80/1000 = 48 and 800*80/1000 = 64.
		assertEquals(48, v.vx);
		assertEquals(64, v.vy);
		v.setDir(0, 0, 80);
		assertEquals(0, v.abs());
		assertEquals("a zero vector keeps its direction", 600, v.cos);
		assertTrue(v.cosAngle(-3, -4) < 0 && v.cosAngle(3, 4) == 1000);
	}

	@Test
	public void integerSquareRootIsExact()
	{
		// 46341 squared is exactly 2147488281, so one less must round down to 46340.
		assertEquals(46341, CVector.sqrt(2147488281L));
		assertEquals(46340, CVector.sqrt(2147488280L));
		assertEquals(0, CVector.sqrt(0));
	}
}
