/*
 * Models the puck in field coordinates: speed and direction in a CVector, with friction, wall and
 * corner bounces, goal detection and replay positions. tact advances one tick: it slows the puck,
 * moves it, forgets the last hitter after a few ticks or some distance, calls bounce, then checks
 * the goal areas. Rounded corners of radius 800 are handled by bounceOff, and straight walls and
 * CGame's extra segments by bounceWall. setSpeed is the single entry for new velocities; it also
 * clears the holder and records the hitter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CPuck
{
	public					int 			capturecnt;
	/**
	 * Last player to hit the puck; cleared by tact so the same player can touch it again later.
	 */
	private					CPlayer			lastPlayer=null;
	public					int				x, y;
	private					CVector			velocity;
	public					boolean			visible=true;
	/**
	 * Distance still to travel this tick, shared between bounce and bounceOff.
	 */
	private     			int				remaining;
	/**
	 * Puck positions per replay tick, written by recordReplayValues and read back by
	 * setReplayValues.
	 */
	private					short[]			replayX=new short[CGame.replayTacts];
	private					short[]			replayY=new short[CGame.replayTacts];
	/**
	 * Player holding the puck, or null when it is free; setSpeed clears it.
	 */
	public					CPlayer			user=null;
	private					byte			hitTicks=0;
	private  Image	washerImage=null;
	//-----------------------------------
	public CPuck()
	{
		velocity=new CVector();
		try
		{
		// загрузка спрайта
		washerImage = Image.createImage("/img/washer.png");
		}catch(Exception exc){ System.err.println("CPuck.CPuck(): "+exc.toString()); }
	}
	//-------------------------------------
	// Проверка прошлого пользователя
	public boolean checkLastUser(CPlayer player)
	{
		// True for any player other than the last hitter, including when lastPlayer is null.
		return player!=lastPlayer;
	}
	//-----------------------------------
	private boolean crossesRect(int x1, int y1, int x2, int y2)
	{
		
		// Compares the bounding box of this tick's step, from (x - vx, y - vy) to (x, y), with the
		// box (x1,y1)-(x2,y2), taking (x1,y1) as the low corner.
		int px=velocity.vx, py=velocity.vy;
		int x1p, x2p, y1p, y2p;
		if(this.x>this.x-px){x2p=this.x; x1p=this.x-px;}
		else{x1p=this.x; x2p=this.x-px;}
		if(this.y>this.y-py){y2p=this.y; y1p=this.y-py;}
		else{y1p=this.y; y2p=this.y-py;}
		if(x1p>x2) return false;
		if(x2p<x1) return false;
		if(y1p>y2) return false;
		if(y2p<y1) return false;
		return true;
	}
	//-----------------------------------
	private void bounce()
	{
		// Corner arcs are resolved first, repeatedly while bounceOff keeps reporting a bounce and
		// distance remains; then the four field edges and the extra segments.
		remaining=velocity.abs();
		int fWidth=CGame.fw, fHeight=CGame.fh, margin=800;
		boolean flag=true;

		while(flag&&remaining>0)
		{
			flag=false;
			if(x<=margin)
			{
				if(y<=margin)
				{
					flag=bounceOff(margin, margin, margin, 10, 0);
				} else if(y>=fHeight-margin)
				{
					flag=bounceOff(margin, margin, fHeight-margin, 10, 1);
				}
			} else if(x>=fWidth-margin)
			{
				if(y<=margin)
				{
					flag=bounceOff(margin, fWidth-margin, margin, 10, 3);
				} else if(y>=fHeight-margin)
				{
					flag=bounceOff(margin, fWidth-margin, fHeight-margin, 10, 2);
				}
			}
		}
		
		flag=false;
		if(y<=0)
		{
			if(bounceWall(0, 0, fWidth, 0, true)) flag=true;
		}
		if(y>=fHeight)
		{
			if(bounceWall(0, fHeight, fWidth, fHeight, true)) flag=true;
		}
		if(x<=0)
		{
			if(bounceWall(0, 0, 0, fHeight, true)) flag=true;
		}
		if(x>=fWidth)
		{
			if(bounceWall(fWidth, 0, fWidth, fHeight, true)) flag=true;
		}
		// Segments are read from CGame.line as four ints each, starting at segment 2.
		for(byte i=2; i<CGame.lineCount; i++)
		{
			int x1=CGame.line[i<<2];
			int y1=CGame.line[(i<<2)+1];
			int x2=CGame.line[(i<<2)+2];
			int y2=CGame.line[(i<<2)+3];
			if(this.crossesRect(x1, y1, x2, y2)) this.bounceWall(x1, y1, x2, y2, true);
		}
	}
	//-----------------------------------
	public void draw(int x, int y, Graphics graph)
	{
		if(visible)
		{
			graph.drawImage(washerImage, x, y, Graphics.HCENTER|Graphics.VCENTER);
		}
	}
	//-----------------------------------
	private boolean bounceOff(int radius, int rx, int ry, int count1, int direction)
	{
		int tm=1000;
		int px=velocity.vx, py=velocity.vy;
		int a1=tm, a2=tm;
		int hX, hY; // hitpoint
		int inX, inY; // предыдущая точка внутри окружности
		int nx, ny; // касательная в точке удара
		int x1=tm, y1=tm, x2=tm, y2=tm, x3=tm;
			x1=x-rx; 
			y1=y-ry;
			// Inside the corner circle there is no contact; a bounce only happens once the puck is
			// past the arc.
			if(radius*radius>x1*x1+y1*y1)
			{
				return false;
			}
			// Bisects 10 times between the previous and current position, relative to the circle
			// center, to find where the step crossed the arc.
			inX=x1-px;
			inY=y1-py;
			x2=(inX+x1)>>1;
			y2=(inY+y1)>>1;
			for (int i = 0; i < count1; i++)
			{
				if(radius*radius>x2*x2+y2*y2) {inX=x2; inY=y2;} else {x1=x2; y1=y2;}
				x2=(inX+x1)>>1;
				y2=(inY+y1)>>1;
			}
			x3=5;
			hX=x2;
			hY=y2;
			// Pulls the hit point toward the center in steps of 5 units until it is inside the
			// circle.
			while(x2*x2+y2*y2>=radius*radius)
			{
				x2=hX*((radius-x3)*tm/radius)/tm;
				y2=hY*((radius-x3)*tm/radius)/tm;
				x3=x3+5;
			}
			// (-y2, x2) is perpendicular to the radius, so it is the arc's tangent at the hit
			// point.
			nx=-y2;
			ny=x2;
			a2=CVector.sqrt(px*px+py*py);
			a1=CVector.sqrt(nx*nx+ny*ny);
			// Cosine of the angle between velocity and tangent, scaled by 1000.
			int cos=tm*(nx*px+ny*py)/(a2*a1);
			long a,b;
			a=2;
			// a and b are cos 2θ and sin 2θ, scaled by 10^6. Rotating the velocity by 2θ mirrors
			// it about the tangent.
			a=a*(long)cos*(long)cos-tm*tm;
			b=2;
			b=b*cos*(tm*(px*ny-py*nx)/(a2*a1));
			setSpeed((int)((a*px-b*py)/(tm*tm)), (int)((a*py+b*px)/(tm*tm)), -1, lastPlayer);
			x1=x2+rx; 
			y1=y2+ry;
			x2=x1-this.x;
			y2=y1-this.y;
			// The distance already covered to the hit point is taken from this tick's remaining
			// travel.
			a1=CVector.sqrt(x2*x2+y2*y2);
			remaining-=a1;
			if(remaining>0)
			{
				// The rest of the travel continues from the hit point along the new direction.
				this.x=x1+velocity.cos*remaining/tm;
				this.y=y1+velocity.sin*remaining/tm;
			} else
			{
				remaining=0;
			}
			// Steps the final position inward until it is inside the circle, so the next test does
			// not bounce again at once.
			x2=this.x-rx;
			y2=this.y-ry;
			x3=5;
			while(x2*x2+y2*y2>=radius*radius)
			{
				x2=x2*((radius-x3)*tm/radius)/tm;
				y2=y2*((radius-x3)*tm/radius)/tm;
				x3=x3+5;
			}
			this.x=x2+rx;
			this.y=y2+ry;
			
			return true;
	}
	//---------------------------
	public void recordReplayValues(short cur, boolean replay){
		// In replay mode the arrays act as a sliding window: entries shift left and the newest
		// goes last. Otherwise the position is stored at index cur.
		if(replay){
			for(int i=0; i<CGame.replayTacts-1; i++){
				replayX[i]=replayX[i+1];
				replayY[i]=replayY[i+1];
			}
			replayX[CGame.replayTacts-1]=(short)x;
			replayY[CGame.replayTacts-1]=(short)y;
		}else {
			replayX[cur]=(short)x;
			replayY[cur]=(short)y;
		}
	}
	//---------------------------
	public byte getUserType(){
		if(user==null)return -1;
		else return user.type;
	}
	//---------------------------
	public void goal() {velocity.setAbs(5);}
	//-----------------------------------
	private boolean between(int a, int x1, int x2)
	{
		// Inclusive range test that accepts the bounds in either order.
		int tmp;
		if(x1>x2)
		{
			tmp=x1;
			x1=x2;
			x2=tmp;
		}
		if(a>=x1&&a<=x2){
			return true;
		}
		else{
			return false;
		}
	}
	
	//-------------------------------------
	public boolean isCaught(int strength)
	{
		int speed=velocity.abs();
		int max=strength*4;
		// Example with strength 5: speed above 160 passes, above 120 deflects, and 120 or less is
		// caught.
		if(speed>140+max) return false;
		if(speed>100+max)
		{
			int vx=velocity.vx;
			// Deflection keeps vx and reverses vy at a quarter of its size.
			int vy=-(velocity.vy>>2);
			velocity.setDir(vx, vy, 1000);
			return false;
		}
		return true;
	}
	//-------------------------------
	private boolean inGoal() {
		
			// The goal mouths are x in (1275, 1725) with y in (280, 400) or (5600, 5720).
			if (x > 1500 - 225 && x < 1500 + 225)
			{
				if (y > 280 && y < 400)	// верхний
				{
					return true;
				}
				if (y > 5600 && y < 5720)	// нижний
				{
					return true;
				}
			}

		return false;
	}
	//-----------------------------------
	private boolean bounceWall(int x1, int y1, int x2, int y2, boolean do_it)
	{
		// Intersects the motion line with the wall line, using slopes scaled by 1000 and long
		// arithmetic against overflow.
		int ar_l=1000;
		long a1,a2,new_x1,new_y1;
		int px=velocity.vx, py=velocity.vy;
		a1=a2=new_x1=new_y1=0;
		if(velocity.vx==0) {
			if((x2-x1)==0) return false;
			a1=((y2-y1)*(long)ar_l)/(x2-x1);
			new_y1=(ar_l*(long)y1+a1*(x-x1))/ar_l;
			new_x1=x;
		} else {
			if((x2-x1)==0)
			{
				a1=((long)py*ar_l)/px;
				new_x1=x1;
				new_y1=(ar_l*(long)y+a1*(long)(x1-x))/ar_l;
			} else  {
				a1=((long)py*ar_l)/px;
				a2=((long)(y2-y1)*ar_l)/(x2-x1);
				// Parallel paths never meet the wall.
				if(a1==a2) return false;
				new_x1=((long)(y1-y)*ar_l+a1*(long)x-a2*(long)x1)/(a1-a2);
				new_y1=(a1*new_x1+(long)y*ar_l-a1*(long)x)/ar_l;
			}
		}
		// Only vertical or horizontal walls bounce; any other segment returns false. The crossing
		// must lie within the segment.
		if(x1==x2 && between((int)new_y1, y1, y2)) {
			if (do_it)
			{
				// Reverses the normal component at a quarter of its size (vx 40 becomes -10) and
				// mirrors the position about the crossing.
				px = -(px >> 2);
				x = (int)((new_x1 << 1) - x);
				setSpeed(px, py, -1, lastPlayer);
				// A puck left exactly on the wall is nudged one unit along its new direction.
				if(x==x1) x+=(px>0)?1:-1;
			}
			return true;
		}
		if(y1==y2 && between((int)new_x1, x1, x2)) {
			if (do_it)
			{
				py = -(py >> 2);
				y = (int)((new_y1 << 1) - y);
				setSpeed(px, py, -1, lastPlayer);
				if(y==y1) y+=(py>0)?1:-1;
			}
			return true;
		}
		return false;
	}

		public void release()
	{
		replayX=null;
		replayY=null;
		washerImage=null;
		velocity=null;
	}
	//-----------------------------------------------
	public void setReplayValues(int cur){
		x = replayX[cur];
		y = replayY[cur];
	}
	//-----------------------------------
	public void setSpeed(int vx, int vy, int as, CPlayer player)
	{
		// An as value of -1 leaves the size as setDir set it. The holder is cleared and the hitter
		// recorded, and hitTicks restarts the forget countdown.
		velocity.setDir(vx, vy, 1000);
		if (as != -1)
		{
			velocity.setAbs(as);
		}
		user=null;
		lastPlayer=player;
		hitTicks=0;
	}
	//-----------------------------------
	public boolean stopped() 
	{
		// A puck held by a goalkeeper counts as stopped; one held by any other player does not.
		if(user!=null)
		{
			if(user.type==CPlayer.TYPE_GOALKEEPER)
			{
				return true;
			}
		} else if (velocity.abs()==0)
		{
			return true;
		}
		return false;
	}
	//-----------------------------------
	public boolean tact()
	{
		// Friction takes 2 units of speed per tick.
		velocity.setAbs(velocity.abs()-2);
		x += velocity.vx;
		y += velocity.vy;
		if(lastPlayer!=null){
			hitTicks++;
			int dist=CVector.dist(x, y, lastPlayer.x, lastPlayer.y);
			// The last hitter is forgotten after more than 5 ticks or once the puck is more than
			// 160 units away.
			if(dist>160||hitTicks>5)
				lastPlayer=null;
		}
		bounce();
		// A held puck never scores.
		if(user!=null) return false;
		return inGoal();
	}
}
