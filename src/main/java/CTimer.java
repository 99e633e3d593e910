/**
 * Runs a frame loop on its own thread: each pass calls the canvas's draw, which returns a frame
 * period in milliseconds, then sleeps for whatever part of that period drawing left unused (draw
 * returns 40 and takes 15, so it sleeps 25; if drawing takes longer, it sleeps 0). An interrupt
 * ends the loop.
 */
public class CTimer extends Thread
{    
	private CCanvas canvas = null;

    public CTimer(CCanvas canvas)
    {
    	this.canvas = canvas;
    }

    public void run()
    {
    	while (!isInterrupted())
        {
        	long curr = System.currentTimeMillis();
        	int sleep = canvas.draw();        	
        	long delta = System.currentTimeMillis() - curr;        	
        	if (delta < sleep)
        	{
        		sleep = (int)(sleep-delta); 
        	}
        	else
        	{
        		sleep = 0;
        	}
        	try
        	{
        		Thread.sleep(sleep);
            }
        	catch(InterruptedException e)
        	{
        		break;
        	}
        	
        }        
    } 
}
