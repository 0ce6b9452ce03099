/*
 * Engine host for the game. It picks shader sets by the Quality setting, maps scene names to
 * script scenes, saves captured frames as a PNG and draws a debug overlay. onBeforePaint and
 * onAfterPaint run around painting: the first rebuilds shaders only when Quality changes, and the
 * second draws only when the Debug flag is set.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaEGL20;
import adapter.AdaResource;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import engine.EngineBase;
import engine.EngineSettings;
import engine.ItemTable;
import engine.EngineException;
import engine.Scene;
import engine.ScriptRunner;
import engine.ShaderManager;
import engine.FontRenderer;
import engine.MemoryBudget;
import engine.detail.VideoMemory;

import shader.BrightShader;
import shader.DefaultShader;
import shader.ExtShader;
import shader.GrayShader;
import shader.OutlineFogShader;
import shader.OutlineShader;

import java.io.ByteArrayOutputStream;

public class GameStage extends EngineBase
{
	public AdaApplication app;

	public GameStage(AdaApplication owner,AdaContext ctx)
	{
		super(owner,ctx);
		app = owner;
	}

	@Override
	public void onBeforePaint(AdaEGL20 gl)
	{
		int quality = EngineSettings.getInt("Quality");
		// Shaders are rebuilt only when the quality level differs from the mode last set, so most
		// frames return here at once.
		if(ShaderManager.getMode()==quality)
			return;

		ShaderManager.releaseAll(gl);
		ShaderManager.setMode(quality);

		// The three levels differ only in the default shader. Any other value registers none of
		// these three, though ext shaders are still added below.
		switch (quality)
		{
			case 0:
				ShaderManager.register("default",new DefaultShader());
				ShaderManager.register("bright",new BrightShader());
				ShaderManager.register("gray",new GrayShader());
				break;
			case 1:
				ShaderManager.register("default",new OutlineShader());
				ShaderManager.register("bright",new BrightShader());
				ShaderManager.register("gray",new GrayShader());
				break;
			case 2:
				ShaderManager.register("default",new OutlineFogShader());
				ShaderManager.register("bright",new BrightShader());
				ShaderManager.register("gray",new GrayShader());
				break;
		}

		int items = ItemTable.getItemCount("0039.te");
		// Registers an ExtShader for each number from 9 up to the table's item count inclusive,
		// and none when the count is below 9.
		for(int i=9; i<=items; i++)
		{
			ExtShader ext = new ExtShader(i);
			ShaderManager.register(ext.getName(),ext);
		}
	}

	@Override
	public Scene createScene(String name)
	{
		if(name.equals("Start"))
		{
			// Start sets the script name first; Game reuses whatever sceneScript is already set.
			EngineSettings.setString("sceneScript","start.cs");
			return new SceneScript(this);
		}
		else if(name.equals("Game"))
			return new SceneScript(this);
		else
			throw new EngineException(2,"Invalid stage "+name);
	}

	@Override
	public String getStartSceneName()
	{
		return "Start";
	}

	@Override
	public boolean isPausable()
	{
		return false;
	}

	@Override
	public void onFrameCaptured(int w,int h,byte frame[])
	{
		MemoryBudget.tryAllocate(w*h*4);
		Bitmap image = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
		int line[] = new int[w];
		int pos = 0;
		for (int y=0; y<h; y++)
		{
			// Rows start at y*w*4 because each pixel takes four bytes; with w=2, row 1 starts at
			// byte 8.
			pos = y*w*4;
			// The R, G and B bytes become an opaque ARGB int and alpha is dropped. For example,
			// bytes 0x12, 0x34, 0x56 give 0xFF123456, which the RGB_565 bitmap then reduces to 5,
			// 6 and 5 bits.
			for (int x=0; x<w; x++)
			{
				//RGBA
				line[x] = 0xFF000000 |
						((frame[pos+0]&0xFF)<<16) |
						((frame[pos+1]&0xFF)<<8) |
						(frame[pos+2]&0xFF);
				pos += 4;
			}
			image.setPixels(line,0,w,0,y,w,1);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(w*h*4);
		image.compress(Bitmap.CompressFormat.PNG,100,out);
		image.recycle();

		AdaResource.setFileContent("screenshot.png",out.toByteArray(),false);
	}

	@Override
	public void onAfterPaint(AdaEGL20 gl)
	{
		if(!EngineSettings.getFlag("Debug"))
			return;

		gl.useOrthoProjection();
		gl.loadIdentity();
		gl.setTopRender(true);
		gl.glDepthMask(false);
		gl.glEnable(GLES20.GL_BLEND);
		gl.setAddBlend(false);
		gl.stopMask();

		final int itemSize = 18;
		// Lines are 18 px apart starting at y=108, and the doubled steps leave blank lines. The
		// values land at 108, 126, 144, 162, 198, 216, 252 and 270.
		int posY = itemSize*5+itemSize;
		FontRenderer font = FontRenderer.getInstance();
		if(font==null) return;
		font.setStyle(itemSize,1,0,0);

		font.drawCharAligned(gl, ScriptRunner.getInstructionCount(),2,posY,0);
		int runInfo[] = context.getRunInfo();
		posY += itemSize;
		font.drawCharAligned(gl, runInfo[0],2,posY,0);
		posY += itemSize;
		font.drawCharAligned(gl, runInfo[1],2,posY,0);
		posY += itemSize;
		font.drawCharAligned(gl, runInfo[2],2,posY,0);
		posY+=itemSize+itemSize;
		font.drawCharAligned(gl, scenes.size()+1,2,posY,0);
		posY+=itemSize;
		font.drawCharAligned(gl, ScriptRunner.getActiveCount(),2,posY,0);
		posY+=itemSize+itemSize;
		font.drawCharAligned(gl, VideoMemory.available(),2,posY,0);
		posY+=itemSize;
		font.drawCharAligned(gl, MemoryBudget.getAvailable(),2,posY,0);
	}

}
