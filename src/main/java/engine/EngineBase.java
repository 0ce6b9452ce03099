/*
 * Runs the engine's main loop on top of the adapter layer. The constructor runs edition.cs,
 * derives the logical screen size and scale from the device size, sets up the subsystems and then
 * calls reloadConfig, which runs config.cs and opens the start scene. updateFrame ticks all
 * scripts, and paintFrame frees queued GL resources, dispatches touches and renders the current
 * scene. Both methods, like hideNotify, showNotify and destroyEGL, are synchronized on the engine,
 * so they never interleave. Scenes form a stack used by switchScene and popScene. The class also
 * owns one downloader and one network connection, which scripts drive through its methods.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL20;
import adapter.AdaManager;
import adapter.AdaResource;
import adapter.AdaSupport;

import android.opengl.GLES20;

import common.BufferUtil;
import common.ObjectDeque;
import common.ObjectHashMap;
import common.ObjectList;

import engine.detail.ShaderRenderer;
import engine.detail.VideoMemory;
import engine.detail.Variant;

import extend.Camera;
import extend.Logger;
import extend.PickTarget;
import extend.ShapeDrawer;
import extend.TouchRegion;

import network.ConnectionThread;
import network.PacketReader;
import network.PacketWriter;

import java.io.InputStream;
import java.nio.ByteBuffer;

public abstract class EngineBase implements AdaManager
{
  /**
   * Slot 0 holds the percent set just before the current one, and slot 1 holds the one before
   * that. A zero percent clears both slots, and the next positive percent restarts them at 100.
   */
  private static int[] percentHistory=new int[]{100,100};
  private static int currentPercent=100;
  private static int frameCount=0;
  
  public static void incrementFrameCount()
  {
    frameCount++;
  }
  
  public static int getFrameCount()
  {
    return frameCount;
  }
  
  /**
   * Clamps the value to 0..100 and shifts the history only when both the new and the old value are
   * positive. Example from the initial state {100,100} with current 100: setPercent(80) gives
   * history {100,100} and current 80; setPercent(50) then gives {80,100} and current 50, so
   * getPreviousPercent returns 100.
   */
  public static void setPercent(int percent)
  {
    int value=Math.max(0,Math.min(percent,100));
    if(value>0)
    {
      if(currentPercent!=0)
      {
	percentHistory[1]=percentHistory[0];
	percentHistory[0]=currentPercent;
      }
      else
      {
	percentHistory[1]=100;
	percentHistory[0]=100;
      }
    }
    else
    {
      percentHistory[1]=0;
      percentHistory[0]=0;
    }
    currentPercent=value;
  }
  
  public static int getPercent()
  {
    return currentPercent;
  }
  
  /**
   * Returns history slot 1, which is the value two settings back, not the one just replaced.
   */
  public static int getPreviousPercent()
  {
    return percentHistory[1];
  }
  
  private AdaDownloader downloader;
  private PacketWriter packetWriter;
  private PacketReader packetReader;
  private ConnectionThread connection;
  private boolean viewModified;
  private int viewWidth;
  private int viewHeight;
  protected AdaSupport support;
  protected AdaContext context;
  private float scaleX;
  private float scaleY;
  private int[] acceleration=new int[3];
  private boolean pointerEnabled=true;
  /**
   * Runs setup scripts only; nothing in this class makes it the current scene.
   */
  private Scene configScene;
  /**
   * Holds the scenes pushed by a stacking switchScene, with the most recent at the end. The
   * current scene is kept separately in scene.
   */
  protected ObjectDeque scenes=new ObjectDeque();
  private Scene scene;
  private boolean stop;
  private boolean pause;
  private long configLoadTime;
  /**
   * Set by hideNotify; updateFrame measures the time spent in the background from it.
   */
  private long hideTime;
  
  public EngineBase(AdaSupport support,AdaContext context)
  {
    this.support=support;
    this.context=context;
    configScene=new Scene(this);
    AdaResource.usePatch(true);
    // The screen settings read below are read only after edition.cs has run in the config scene.
    loadScript("edition.cs");
    float maxWidth=EngineSettings.getInt("MaxScreenW");
    float maxHeight=EngineSettings.getInt("MaxScreenH");
    float minWidth=EngineSettings.getInt("MinScreenW");
    float minHeight=EngineSettings.getInt("MinScreenH");
    int[] screenSize=context.getScreenSize();
    float screenWidth=screenSize[0];
    float screenHeight=screenSize[1];
    float minScreenHeight=minHeight;
    // fit the logical screen to the device aspect ratio
    if(screenWidth/screenHeight<=minWidth/minHeight)
    {
      // The screen is no wider than the minimum aspect, so width sets the scale. The logical
      // height then grows to fill the screen, capped at MaxScreenH; when the cap applies, the two
      // axes scale differently.
      scaleX=screenWidth/minWidth;
      minHeight=screenHeight/scaleX;
      if(minHeight>maxHeight)
      {
	scaleY=screenHeight/maxHeight;
	minHeight=maxHeight;
      }
      else
	scaleY=scaleX;
      // Only this branch changes the camera, scaling its field of view by the ratio of the
      // resulting logical height to the configured minimum height.
      Camera.setFovScale(minHeight/minScreenHeight);
    }
    else
    {
      // The screen is wider than the minimum aspect, so height sets the scale. Example: a 1280x720
      // screen with a 960x640 minimum gives scaleY 1.125 and a logical width of about 1137.8. If
      // that stays within MaxScreenW, scaleX is also 1.125 and ScreenW becomes 1137.
      scaleY=screenHeight/minHeight;
      minWidth=screenWidth/scaleY;
      if(minWidth>maxWidth)
      {
	scaleX=screenWidth/maxWidth;
	minWidth=maxWidth;
      }
      else
	scaleX=scaleY;
    }
    EngineSettings.setInt("ScreenW",(int)minWidth);
    EngineSettings.setInt("ScreenH",(int)minHeight);
    MemoryBudget.initialize();
    VideoMemory.init();
    Sprite.reserveIndexMemory();
    SoundPlayer.init();
    ShapeDrawer.init();
    int minViewWidth=(int)Math.min(minWidth,screenWidth);
    int minViewHeight=(int)Math.min(minHeight,screenHeight);
    // The capture viewport starts at the smaller of the logical and screen sizes, further capped
    // at 1024 by 512; resizeViewport can change it later.
    viewWidth=Math.min(1024,minViewWidth);
    viewHeight=Math.min(512,minViewHeight);
    // This calls the subclass's createScene from inside this constructor, before any field
    // initializers of the subclass have run.
    reloadConfig();
  }
  
  private void loadScript(String fileName)
  {
    // A throwaway runner executes the script's Main_0 once against the config scene and is then
    // destroyed.
    ScriptRunner scriptRunner=ScriptRunner.create(configScene,0,0,0,true);
    scriptRunner.loadScript(fileName);
    scriptRunner.callFunction("Main_0",null);
    scriptRunner.destroy();
  }
  
  /**
   * Stops network activity only; scenes and GL resources are left as they are.
   */
  public void destroy()
  {
    if(downloader!=null)
      downloader.close();
    if(connection!=null)
      connection.stop();
  }
  
  /**
   * All scenes are released before globals are pruned and config.cs is rerun. The old downloader
   * and connection are closed, and the start scene is created last, after the new config has run.
   */
  public void reloadConfig()
  {
    configLoadTime=System.currentTimeMillis();
    clearScenes(true);
    ObjectList list=new ObjectList();
    ObjectHashMap.EntryIterator iterator=ScriptRunner.globals.keys();
    // drop every global whose name does not start with an upper-case letter
    while(iterator.hasNext())
    {
      String name=(String)iterator.nextEntry();
      // Keeps names whose first character is at or below 'Z', such as digits and upper-case
      // letters; lower-case letters and '_' sort after 'Z' and are removed. Names are collected
      // first so the map is not changed while its key iterator runs.
      if(name.charAt(0)>'Z')
	list.add(name);
    }
    for(int i=0;i<list.size();i++)
      ScriptRunner.removeGlobal((String)list.get(i));
    loadScript("config.cs");
    if(downloader!=null)
      downloader.close();
    downloader=null;
    if(connection!=null)
      connection.stop();
    connection=null;
    // scene is null after clearScenes(true), so switchScene only creates the new scene.
    switchScene(getStartSceneName(),false);
  }
  
  public abstract Scene createScene(String name);
  
  public abstract String getStartSceneName();
  
  public void switchScene(String name,boolean stack)
  {
    // A stacked scene is paused and kept for popScene. Otherwise it is released before its
    // replacement is created.
    if(scene!=null)
      if(stack)
      {
	scenes.addLast(scene);
	scene.pause();
      }
      else
	scene.release();
    scene=createScene(name);
  }
  
  /**
   * With no stacked scene it calls destroy and leaves the current scene in place. Otherwise the
   * current scene is released and the most recently stacked one resumes.
   */
  public void popScene()
  {
    if(scenes.size()<1)
    {
      destroy();
      return;
    }
    if(scene!=null)
      scene.release();
    Scene tempScene=(Scene)scenes.removeLast();
    tempScene.resume();
    scene=tempScene;
  }
  
  public Scene getCurrentScene()
  {
    return scene;
  }
  
  /**
   * Scenes are moved into a list before being released, so the deque (and the scene field, if
   * included) are already empty while release runs. Stacked scenes go first, oldest first, then
   * the current one.
   */
  public void clearScenes(boolean includeCurrent)
  {
    ObjectList tempScenes=new ObjectList();
    while(scenes.size()>0)
      tempScenes.add(scenes.removeFirst());
    if(includeCurrent&&scene!=null)
    {
      tempScenes.add(scene);
      scene=null;
    }
    for(int i=0;i<tempScenes.size();i++)
      ((Scene)tempScenes.get(i)).release();
  }
  
  public void setPointerEnabled(boolean enabled)
  {
    pointerEnabled=enabled;
    TouchEventQueue.reset();
  }
  
  public float getScaleX()
  {
    return scaleX;
  }
  
  public float getScaleY()
  {
    return scaleY;
  }
  
  public void exitGame()
  {
    context.exitApplication();
    stop=true;
  }
  
  public int getFramePerSecond()
  {
    return EngineSettings.getInt("FramesPerSecond");
  }
  
  /**
   * Frees the GL-side objects held by the renderer, particles, sprites, resource buffers, fonts
   * and shaders through the given GL object.
   */
  public synchronized void destroyEGL(AdaEGL20 gl)
  {
    SceneRenderer.resetState();
    VideoMemory.clear();
    ParticleEmitter.releaseResources(gl);
    Sprite.releaseIndexBuffer(gl);
    ResourceModule.releaseBuffers(gl);
    FontRenderer.clearTextures(gl);
    ShaderManager.releaseAll(gl);
  }
  
  /**
   * Lists the script call trace, one entry per CRLF-ended line, followed by the exception's string
   * form; this text is the message of the wrapped code-4 errors.
   */
  private String formatStackTrace(Exception e)
  {
    StringBuffer buffer=new StringBuffer("Call function stack :").append("\r\n");
    ObjectList list=ScriptRunner.getCurrentTrace();
    for(int i=0;i<list.size();i++)
      buffer.append(list.get(i)).append("\r\n");
    buffer.append(e);
    return buffer.toString();
  }
  
  /**
   * A hidden pausable game keeps ticking scripts until it has been hidden for more than 600000 ms;
   * a hidden non-pausable game does not tick at all. Any exception from a tick is printed and
   * rethrown as EngineException code 4 with the script trace.
   */
  public synchronized void updateFrame()
  {
    if(stop||pause&&!isPausable())
      return;
    // quit after ten minutes in the background
    if(pause&&isPausable()&&System.currentTimeMillis()-hideTime>600000L)
      exitGame();
    else
    {
      TouchRegion.releaseIfIdle();
      try
      {
	incrementFrameCount();
	SceneRenderer.resetState();
	ScriptRunner.tickAll();
      }
      catch(Exception e)
      {
	e.printStackTrace(System.out);
	throw new EngineException(4,formatStackTrace(e));
      }
    }
  }
  
  /**
   * Unlike updateFrame, painting stops whenever the game is hidden, pausable or not. Queued GL
   * deletions, touch dispatch and pick clearing all happen before the scene is rendered.
   */
  public synchronized void paintFrame(AdaEGL20 gl,boolean drawingSkipped)
  {
    if(stop||pause)
      return;
    onBeforePaint(gl);
    if(viewModified)
      gl.changeViewPort(viewWidth,viewHeight);
    ParticleEmitter.deleteBuffers(gl);
    Sprite.releaseAllHandles(gl);
    ResourceModule.releaseGl(gl);
    FontRenderer.checkStringCache(gl);
    TouchEventQueue.dispatch();
    PickTarget.clearAll();
    try
    {
      ShaderRenderer.setDrawingSkipped(drawingSkipped);
      gl.resetMatrixStack();
      SceneRenderer.render(gl,scene,scaleX,scaleY,drawingSkipped);
    }
    catch(Exception e)
    {
      e.printStackTrace(System.out);
      throw new EngineException(4,formatStackTrace(e));
    }
    // After a resize, the frame just rendered at the requested size is read back once and passed
    // to onFrameCaptured. The viewport is then restored and the flag cleared, so later frames
    // render normally.
    if(viewModified)
    {
      viewModified=false;
      captureScreen(gl);
      gl.resetViewPort();
    }
    onAfterPaint(gl);
  }
  
  public void pointerPressed(int x,int y)
  {
    if(pointerEnabled)
      TouchEventQueue.enqueue(x,y,1);
  }
  
  public void pointerDragged(int x,int y)
  {
    if(pointerEnabled)
      TouchEventQueue.enqueue(x,y,2);
  }
  
  public void pointerReleased(int x,int y)
  {
    if(pointerEnabled)
      TouchEventQueue.enqueue(x,y,0);
  }
  
  public void keyPressed(int keyCode)
  {
  }
  
  public void keyReleased(int keyCode)
  {
  }
  
  /**
   * Stores each axis times ten, truncated toward zero: 9.81 becomes 98 and -0.55 becomes -5.
   */
  public void gravityChanged(float x,float y,float z)
  {
    acceleration[0]=(int)(10.0F*x);
    acceleration[1]=(int)(10.0F*y);
    acceleration[2]=(int)(10.0F*z);
  }
  
  public int getGravityX()
  {
    return acceleration[0];
  }
  
  public int getGravityY()
  {
    return acceleration[1];
  }
  
  public int getGravityZ()
  {
    return acceleration[2];
  }
  
  public abstract boolean isPausable();
  
  /**
   * A pausable game only mutes sound, because updateFrame keeps ticking it; otherwise its sounds
   * are paused. hideTime feeds the background timeout in updateFrame.
   */
  public synchronized void hideNotify()
  {
    hideTime=System.currentTimeMillis();
    if(isPausable())
      SoundPlayer.setMuted(true);
    else
      SoundPlayer.pauseAll();
    TouchEventQueue.reset();
    SceneRenderer.resetState();
    pause=true;
  }
  
  public synchronized void showNotify()
  {
    if(isPausable())
      SoundPlayer.setMuted(false);
    else
      SoundPlayer.resumeAll();
    TouchEventQueue.reset();
    SceneRenderer.resetState();
    pause=false;
  }
  
  public String getProperty(String key)
  {
    return (String)context.getProperty(key);
  }
  
  public boolean platformRequest(String url)
  {
    return context.platformRequest(url);
  }
  
  public void onFrameCaptured(int width,int height,byte[] data)
  {
  }
  
  public void onBeforePaint(AdaEGL20 gl)
  {
  }
  
  public void onAfterPaint(AdaEGL20 gl)
  {
  }
  
  /**
   * Takes effect on the next paintFrame, which renders at this size, captures the pixels and then
   * resets the viewport.
   */
  public void resizeViewport(int w,int h)
  {
    context.skipSwap(2);
    viewModified=true;
    viewWidth=w;
    viewHeight=h;
  }
  
  /**
   * Only one downloader exists at a time; any previous one is closed before it is replaced.
   */
  public void createDownloader(String uri)
  {
    if(downloader!=null)
      downloader.close();
    downloader=new AdaDownloader(uri);
  }
  
  public void startDownloadRequest(String args,boolean post)
  {
    if(downloader!=null)
      downloader.setRequest(args,post);
  }
  
  /**
   * Sends the file bytes with a query holding the size and current time, plus a token digested
   * from that query and the UploadKey setting. Without a downloader it does nothing, and any read
   * or request failure sets an empty request with post false instead.
   */
  public void uploadFile(String fileName)
  {
    if(downloader!=null)
      try(InputStream stream=AdaResource.getFileContent(fileName))
      {
	byte[] data=new byte[stream.available()];
	stream.read(data,0,data.length);
	String query="size="+data.length+"&time="+System.currentTimeMillis();
	String uploadKey=EngineSettings.getString("UploadKey");
	String token=BufferUtil.digest(query+uploadKey);
	String request=query+"&token="+token;
	downloader.setRequest(request,data);
      }
      catch(Exception exception)
      {
	downloader.setRequest("",false);
      }
  }
  
  public void closeDownload()
  {
    if(downloader!=null)
      downloader.close();
    downloader=null;
  }
  
  /**
   * These accessors need a downloader from createDownloader; closeDownload sets it back to null.
   */
  public int getDownloadSize()
  {
    return downloader.getContentSize();
  }
  
  public void download()
  {
    downloader.download();
  }
  
  public int getReceivedSize()
  {
    return downloader.getReceiveSize();
  }
  
  public byte[] getDownloadContent()
  {
    return downloader.getContent();
  }
  
  /**
   * Replaces any existing connection and creates a new writer and reader, constructed with 65536
   * and 262144 respectively.
   */
  public void connectNetwork(String host,int port,int timeout,int keepAliveInterval)
  {
    if(connection!=null)
      connection.stop();
    connection=new ConnectionThread(host,port,timeout,keepAliveInterval);
    packetWriter=new PacketWriter(65536);
    packetReader=new PacketReader(262144);
  }
  
  public void disconnectNetwork()
  {
    packetWriter=null;
    packetReader=null;
    if(connection!=null)
    {
      connection.stop();
      connection=null;
    }
  }
  
  /**
   * Without a connection it sends nothing and returns true. Otherwise it sets the header fields on
   * the shared writer, encodes the body and returns the result of connection.send.
   */
  public boolean sendPacket(int channel,int sequence,int checksum,Variant message)
  {
    if(connection==null)
      return true;
    packetWriter.setChannel(channel);
    packetWriter.setSequence(sequence);
    packetWriter.setChecksum(checksum);
    encodeMessage(message,packetWriter);
    return connection.send(packetWriter);
  }
  
  /**
   * No connection or a zero limit gives an empty string, a limit of -1 gives null, and a duplicate
   * sequence gives an empty string. Otherwise message is assigned a list variant whose first two
   * items are the read limit and 2, and readNode then decodes the packet into that variant.
   */
  public void receivePacket(Variant message)
  {
    if(connection==null)
    {
      message.setString("");
      return;
    }
    connection.receive(packetReader);
    if(packetReader.getLimit()==-1)
    {
      message.setNull();
      return;
    }
    if(packetReader.getLimit()==0)
    {
      message.setString("");
      return;
    }
    // Positive sequence numbers must rise across calls, and any one at or below the last stored
    // lastReceCode is dropped as a duplicate.
    if(packetReader.getSequence()>0)
    {
      if(packetReader.getSequence()<=EngineSettings.getInt("lastReceCode"))
      {
	Logger.log("Duplicate server message "+packetReader.getSequence()+":"+EngineSettings.getInt("lastReceCode"));
	message.setString("");
	return;
      }
      // Only positive sequences update lastReceCode; a packet with sequence 0 or below is never
      // treated as a duplicate.
      EngineSettings.setInt("lastReceCode",packetReader.getSequence());
    }
    ObjectList list=new ObjectList();
    list.add(new Variant(packetReader.getLimit()));
    list.add(new Variant(2));
    Variant received=new Variant(list);
    message.assign(received);
    decodeMessage(received,packetReader);
  }
  
  /**
   * Type 5 is written as a node, and type 0 as byte 5 followed by short 0. Any other type writes
   * no body. Write errors become EngineException code 4.
   */
  private void encodeMessage(Variant message,PacketWriter packetWriter)
  {
    try
    {
      if(message.getType()==5)
	packetWriter.writeNode(message);
      else
      {
	if(message.getType()!=0)
	  return;
	packetWriter.writeByte(5);
	packetWriter.writeShort(0);
      }
    }
    catch(Exception exception)
    {
      throw new EngineException(4,"Send message error "+message);
    }
  }
  
  private void decodeMessage(Variant message,PacketReader packetReader)
  {
    try
    {
      packetReader.readNode(message);
    }
    catch(Exception exception)
    {
      throw new EngineException(4,"Rece message error "+packetReader.getSequence()+":"+packetReader.getLimit());
    }
  }
  
  /**
   * Reads the current viewport into a top-down RGBA array of width*height*4 bytes, e.g. 2097152
   * bytes for 1024x512, checked against MemoryBudget first. Rows pass one at a time through a
   * 16384-byte direct buffer, which holds a row of up to 4096 pixels; clear() readies it for the
   * next row.
   */
  private void captureScreen(AdaEGL20 gl)
  {
    ByteBuffer buffer=ByteBuffer.allocateDirect(16384);
    int size=viewWidth*viewHeight*4;
    MemoryBudget.tryAllocate(size);
    byte[] array=new byte[size];
    // read RGBA rows bottom-up so the image ends up top-down
    for(int i=0;i<viewHeight;i++)
    {
      gl.glReadPixels(0,viewHeight-i-1,viewWidth,1,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,buffer);
      buffer.get(array,i*viewWidth*4,viewWidth*4);
      buffer.clear();
    }
    onFrameCaptured(viewWidth,viewHeight,array);
  }
}
