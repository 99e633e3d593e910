/**
 * Integer 2-D vector in field units. vx, vy are the components; cos and sin are the direction
 * scaled by 1000, set by setDir and kept by setAbs, so friction never turns the vector round.
 */
public class CVector
{
	public int vx, vy;													// компоненты
	public int cos, sin;												// направление, x1000

	//-----------------------------------
	// длина вектора
	public int abs()
	{
		return abs(vx, vy);
	}
	//-----------------------------------
	// Same direction, new length; a length below 0 stops the vector.
	public void setAbs(int len)
	{
		// Clamping at 0 lets friction subtract a fixed step each tick, so the vector stops instead
		// of reversing.
		if (len < 0)
		{
			len = 0;
		}
		vx = getVX(len);
		vy = getVY(len);
	}
	//-----------------------------------
	// Direction of (dx, dy), with the length capped at max. A zero vector keeps the old direction.
	public void setDir(int dx, int dy, int max)
	{
		int len = abs(dx, dy);
		// A zero vector stops, but cos and sin keep the last direction, so a later setAbs moves it
		// the old way.
		if (len == 0)
		{
			vx = 0;
			vy = 0;
			return;
		}
		// The long product keeps dx * 1000 from overflowing int. For (-300, 400) the length is
		// 500, so cos = -600 and sin = 800.
		cos = (int)((long)dx * 1000 / len);
		sin = (int)((long)dy * 1000 / len);
		if (len > max)
		{
			setAbs(max);
		}
		else
		{
			vx = dx;
			vy = dy;
		}
	}
	//-----------------------------------
	// компоненты вектора длины len в этом направлении
	public int getVX(int len)
	{
		// Integer division truncates toward zero, so a shrinking length never flips the sign. With
		// cos -600 and len 250 this gives -150.
		return cos * len / 1000;
	}

	public int getVY(int len)
	{
		return sin * len / 1000;
	}
	//-----------------------------------
	// Cosine of the angle to (dx, dy), scaled by 1000; 0 when either has no direction.
	public int cosAngle(int dx, int dy)
	{
		int len = abs(dx, dy);
		if (len == 0)
		{
			return 0;
		}
		// The result is cos * 1000 scaled back by len. With cos 600, sin 800 and (3, 4): (1800 +
		// 3200) / 5 = 1000.
		return sMul(cos, sin, dx, dy) / len;
	}
	//-----------------------------------
	// целый квадратный корень
	public static int sqrt(long n)
	{
		// Zero and negative inputs give 0, which also keeps n / x from dividing by zero.
		if (n <= 0)
		{
			return 0;
		}
		long x = n;
		// Newton's iteration starts at or above the root and falls each step. It stops at
		// floor(sqrt(n)), so 2147488281 gives 46341.
		long y = (x + 1) >> 1;
		while (y < x)
		{
			x = y;
			y = (x + n / x) >> 1;
		}
		return (int)x;
	}

	public static int abs(int dx, int dy)
	{
		return sqrt((long)dx * dx + (long)dy * dy);
	}

	public static int dist(int x1, int y1, int x2, int y2)
	{
		return abs(x2 - x1, y2 - y1);
	}

	/**
	 * This squares in int and takes no root, for comparing against a squared radius. Differences
	 * up to 32767 per axis keep the sum within int.
	 */
	public static int dist2(int x1, int y1, int x2, int y2)
	{
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
	//-----------------------------------
	// скалярное и векторное произведения
	public static int sMul(int x1, int y1, int x2, int y2)
	{
		return x1 * x2 + y1 * y2;
	}

	public static int vMul(int x1, int y1, int x2, int y2)
	{
		// The sign tells which side of (x1, y1) the vector (x2, y2) lies on; 0 means the two are
		// parallel.
		return x1 * y2 - y1 * x2;
	}
}
