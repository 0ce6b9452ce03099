/*
 * Hosts the drawing surface: it turns key, touch and accelerometer input into AdaManager calls,
 * and each frameProcess call updates, paints and swaps through an EGL context. Surface callbacks
 * arrive on the UI thread. They only record an event code (1 created, 2 destroyed, 3 changed) and
 * then block on surfaceLock. The next frameProcess call handles that code on its own thread,
 * building or tearing down the GLContext and the AdaEGL20, and then wakes the waiting callback.
 * visible and drawable together gate painting, and the skipPaint and skipSwap counters suppress
 * painting or swapping for a number of frames.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback
{ 
	/**
	 * Static, so every instance shares one lock; it guards the hand-off of surfaceEvent between
	 * the UI thread and frameProcess.
	 */
	private static final Object surfaceLock = new Object ();
	/**
	 * lastKeyDown and lastKeyCode hold the previous key transition, so a repeated down or a
	 * duplicate up of the same key is not forwarded twice.
	 */
	private boolean lastKeyDown;
	private int lastKeyCode;
	
	private Sensor sensor;
	private SensorEventListener listener = null;
	private SensorManager seManager = null;
	
	private SurfaceHolder holder;
	private AdaEGL20 gl;
		
	private AdaManager adaManager;
	private AdaApplication application;
	
	/**
	 * Pending surface event: 0 none, 1 created, 2 destroyed, 3 changed. It is volatile because
	 * frameProcess reads it outside the lock.
	 */
	private volatile int surfaceEvent;
	private boolean visible, drawable;
	/**
	 * Counters that frameProcess decrements: while skipPaint is nonzero, nothing is painted and
	 * the frame does not sleep; while skipSwap is nonzero, frames are painted but not swapped.
	 */
	private int skipPaint, skipSwap;
		
	private GLContext context;
		
	private int screenW, screenH;	
	
	private int frameTime, updateTime, fps;
	/**
	 * Reused buffer returned by getRunInfo, so a caller's array is overwritten on the next call.
	 */
	private int[] info = new int[3];

	public AdaContext (AdaApplication app)
	{
		super (app);

		// Kept as a local so the anonymous sensor listener below can capture it.
		AdaManager manager = app.getAdaManager (this);
		application = app;
		adaManager = manager;

		seManager = (SensorManager)app.getSystemService (Context.SENSOR_SERVICE);  
		sensor = seManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
		
		listener = new SensorEventListener ()
		{
			public void onAccuracyChanged (Sensor sensor, int accuracy)
			{
			}

			public void onSensorChanged (SensorEvent se)
			{
				manager.gravityChanged (se.values[0], se.values[1], se.values[2]);
			}
		};
		
		// Registered for the life of the view; destroy unregisters it.
		seManager.registerListener (listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		
        holder = getHolder ();
        holder.addCallback (this);
        // Focus is needed for onKeyDown and onKeyUp to receive key events.
        setFocusableInTouchMode (true);
        setFocusable (true);
	}

	public boolean onKeyDown (int keyCode, final KeyEvent event)
	{
		// A second down for the same key with no up in between, as with key repeat, only reaches
		// the superclass. Pressing A, A, then releasing A gives one keyPressed and one
		// keyReleased.
		if ((lastKeyCode == keyCode) && lastKeyDown)
		{
			return super.onKeyDown (keyCode, event);
		}
		lastKeyCode = keyCode;
		lastKeyDown = true;
		adaManager.keyPressed (keyCode);
		return super.onKeyDown (keyCode, event);
	}

	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		if ((lastKeyCode == keyCode) && !lastKeyDown)
		{
			return super.onKeyUp (keyCode, event);
		}
		lastKeyCode = keyCode;
		lastKeyDown = false;
		adaManager.keyReleased (keyCode);
		return super.onKeyUp (keyCode, event);
	}

	public boolean onTouchEvent (final MotionEvent event)
	{
		int x = (int)event.getX ();
		int y = (int)event.getY ();
		// Only down, move and up are forwarded; other action codes are ignored, but every touch
		// event is still consumed by returning true.
		switch (event.getAction ())
		{
			case MotionEvent.ACTION_DOWN:
				adaManager.pointerPressed (x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				adaManager.pointerDragged (x, y);
				break;

			case MotionEvent.ACTION_UP:
				adaManager.pointerReleased (x, y);
				break;
		}
		return true;
	}
	
    public void surfaceCreated (SurfaceHolder holder)
    {
    	waitSurfaceEvent (1);
    }

    public void surfaceDestroyed (SurfaceHolder holder)
    {
    	waitSurfaceEvent (2);
    }
        
    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
    {
    	// Stored before the event is posted, so onSurfaceChanged on the frame thread builds
    	// AdaEGL20 at this size.
    	screenW = width;
    	screenH = height;
    		    	
    	waitSurfaceEvent (3);
    }
    
    // Blocks the UI thread until frameProcess has handled the surface event.
    private void waitSurfaceEvent (int event)
    {
        try
        {
        	synchronized (surfaceLock)
        	{
        		// Set under the lock that frameProcess takes to clear it and notify. An
        		// interrupted wait is swallowed and simply returns.
        		surfaceEvent = event;
        		surfaceLock.wait ();
        	}
        }
        catch (Exception ex)
        {
        }
    }   
    
    private void onSurfaceCreated ()
    {
    	System.out.println ("onSurfaceCreated");
    	
    	try
		{
			// Requests an ES 2.0, window-capable config with an 8-bit stencil and a 24-bit depth
			// buffer. Failures are only printed.
			context = new GLContext (new int[]
			{
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 24,	    
                EGL10.EGL_NONE
            });
			
			// Makes the context current on the calling frame thread, so the GLES20 state calls
			// below and all later painting must run on that thread.
			context.createSurface (holder);
	    			
	    	GLES20.glDisable (GLES20.GL_SCISSOR_TEST);
	    	GLES20.glEnable (GLES20.GL_DITHER);
	    	GLES20.glDepthFunc (GLES20.GL_LEQUAL);
	    	GLES20.glClearStencil (0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
    }
    
    /**
     * gl goes back to adaManager before context.destroy() runs.
     */
    private void onSurfaceDestroyed ()
    {
    	System.out.println ("onSurfaceDestroyed");
    	
    	adaManager.destroyEGL (gl);
    	// Cleared so that a later onSurfaceChanged does not hand the same object back a second
    	// time.
    	gl = null;    	
    	context.destroy ();
    }
    
    private void onSurfaceChanged ()
    {
    	System.out.println ("onSurfaceChanged");
    	
  		// A resize without a destroy first returns the old AdaEGL20 and then builds a new one for
  		// the stored size.
  		if (gl != null)
		{
  			adaManager.destroyEGL (gl);
		}
  		gl = new AdaEGL20 (screenW, screenH);
    }

	public boolean platformRequest (String url)
	{
        // Opens the URL with the ACTION_VIEW handler and reports true once startActivity returns.
        Intent browserIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
        application.startActivity (browserIntent);
        return true;
	}

	public Object getProperty (String key)
	{
		return null;
	}

	public int[] getScreenSize ()
	{
		DisplayMetrics dm = getResources ().getDisplayMetrics ();
		// Reports the display metrics, not the surface size received in surfaceChanged.
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	public void forcePaint ()
	{
		// Paints outside the frame loop with overrun false and swaps directly, ignoring the skip
		// counters and isBufferRender.
		if (drawable && visible)
		{
			adaManager.paintFrame (gl, false);
			context.swap ();
		}
	}

	public void skipPaint (int count)
	{
		skipPaint = count;
	}

	public void skipSwap (int count)
	{
		skipSwap = count;
	}

	public void exitApplication ()
	{
		application.finish ();
	}

	public void destroy ()
	{
		seManager.unregisterListener (listener);
		adaManager.destroy ();
	}
	
	public void hideNotify ()
	{
		adaManager.hideNotify ();
		// Once visible is false, frameProcess stops painting and swapping until showNotify.
		visible = false;
	}

	public void showNotify ()
	{
		adaManager.showNotify ();
		visible = true;
	}
	
	public int[] getRunInfo ()
	{
		info[0] = frameTime;
		info[1] = updateTime;
		info[2] = fps;
		return info;
	}
		
	public void frameProcess ()
	{				
		// frameBudget is milliseconds per frame: at 30 fps it is 1000 / 30 = 33.
		int overrun, frameBudget = 1000 / adaManager.getFramePerSecond ();
		long frameStart = System.currentTimeMillis ();
		
		// Surface work runs here so that EGL and GL calls stay on the frame thread. The notify
		// below releases the UI thread blocked in waitSurfaceEvent.
		if (surfaceEvent > 0)
		{
			switch (surfaceEvent)
			{
				case 1:
					onSurfaceCreated ();
					break;
					
				case 2:
					onSurfaceDestroyed ();
					// Painting stops at destroy and resumes only after the next changed event, not
					// at create.
					drawable = false;
					break;
					
				case 3:
					onSurfaceChanged ();
					drawable = true;
					break;
			}
					
	        synchronized (surfaceLock)
	        {
	        	surfaceEvent = 0;
	        	surfaceLock.notify ();
	        }
		}
		
		long updateStart = System.currentTimeMillis ();
		
		adaManager.updateFrame ();
		updateTime = (int)(System.currentTimeMillis () - updateStart);
		
		// Overrun of the previous frame. With frameTime 45 and frameBudget 33 it is 12; a positive
		// value is passed to paintFrame and blocks the swap.
		overrun = frameTime - frameBudget;
		
		if (drawable && visible)
		{
			if (skipPaint == 0)
			{
				adaManager.paintFrame (gl, overrun > 0);
				
				if (skipSwap == 0)
				{
					// The swap is skipped when AdaEGL20 reports buffer rendering, or when the
					// previous frame overran its budget.
					if (!gl.isBufferRender () && overrun < 1)
					{
						context.swap ();
					}
				}
				else
				{
					// Counts down only on painted frames, so N skipped swaps need N painted
					// frames.
					skipSwap--;
				}
			}
		}
				
		// Clamped to 0..frameBudget: 12 stays 12, 50 becomes 33, -5 becomes 0.
		overrun = Math.max(0, Math.min(overrun, frameBudget));		
				
		// Covers the surface handling, update and paint of this frame; the next frame derives its
		// overrun from it.
		frameTime = (int)(System.currentTimeMillis () - frameStart);
		// frameTime > 0 avoids dividing by zero. fps is kept from frames where the previous frame
		// stayed within budget.
		if (frameTime > 0 && overrun < 1)
		{
			fps = 1000 / frameTime;
		}

		if (skipPaint == 0)
		{
			// With frameBudget 33, frameTime 10 and overrun 0 this sleeps 23 ms; with overrun 12 it
			// sleeps 11 ms. Negative values sleep 0.
			delay (frameBudget - frameTime - overrun);
		}
		else
		{
			// Frames without painting do not sleep, so they run back to back until the counter
			// reaches 0.
			skipPaint--;
		}
	}
	
	/**
	 * An interrupt ends the sleep early and is ignored.
	 */
	private void delay (long ms)
	{
		try
		{
			if (ms > 0)
			{
				Thread.sleep (ms);
			}
		}
		catch (Exception ex)
		{
		}
	}
		
	/**
	 * Holds one EGL display, config, context and window surface. The constructor initialises EGL
	 * and creates the context, createSurface binds it to a window, and destroy releases all of
	 * them.
	 */
	private class GLContext
	{
	    private EGL10 egl;	
		private EGLContext context;
		private EGLDisplay display;
		private EGLSurface surface;
	    private EGLConfig eglConfig;	

		public GLContext (int[] attrs)
		{
			egl = (EGL10)EGLContext.getEGL ();
			display = egl.eglGetDisplay (EGL10.EGL_DEFAULT_DISPLAY);
			
			int[] version = new int[2];
			egl.eglInitialize (display, version);
			
			EGLConfig[] eglConfigs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			
			// Takes the first config that EGL returns for attrs.
			egl.eglChooseConfig (display, attrs, eglConfigs, 1, numConfigs);
			eglConfig = eglConfigs[0];
			
			int[] contextAttrs =
			{
	            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	            EGL10.EGL_NONE
			};
			// Client version 2 matches the ES2 renderable bit requested in attrs.
			context = egl.eglCreateContext (display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		}
		
		public GL createSurface (SurfaceHolder holder)
		{
			// Any existing surface is unbound and destroyed before a new one is made, so the
			// context is current on at most one surface.
			if (surface != null)
			{
				egl.eglMakeCurrent (display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface (display, surface);
			}

			surface = egl.eglCreateWindowSurface (display, eglConfig, holder, null);
			egl.eglMakeCurrent (display, surface, surface, context);
		
			return context.getGL ();
		}
		
		public void swap ()
		{
			egl.eglSwapBuffers (display, surface);
		}
		
	    public void destroy ()
	    {
			// Unbinds before destroying the surface, then destroys the context and terminates the
			// display. Each field is nulled, so a repeated call skips it.
			if (surface != null)
			{
				egl.eglMakeCurrent (display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface (display, surface);
				surface = null;
			}
			if (context != null)
			{
				egl.eglDestroyContext (display, context);
				context = null;
			}
			if (display != null)
			{
				egl.eglTerminate (display);
				display = null;
			}
	    }
	}
}
