/*
 * Loads a binary mesh resource in two stages and draws it through the scene renderer. The
 * constructor reads the header, the submesh and bone tables and the track, skipping the quantized
 * vertex blocks but recording where they begin. The first buildRenderCalls reopens the resource,
 * decodes those blocks into floats and uploads them as GL buffers. Instances are shared through
 * VideoMemory by resource name via getOrLoad, and each use stamps the frame count that isExpired
 * checks. Buffer names handed over by release wait in a static list until deleteBuffers is called
 * with a GL context.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.GLES20;

import common.BufferUtil;
import common.IntStack;
import common.ObjectList;

import engine.EngineBase;
import engine.MemoryBudget;
import engine.EngineException;
import engine.ResourceModule;
import engine.SceneRenderer;
import engine.ShaderManager;
import engine.Sprite;

import extend.SceneElement;
import extend.NavMesh;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Mesh implements Cacheable {
	/**
	 * Scratch list of DrawCommands refilled by every buildRenderCalls call, so its contents hold
	 * only until the next mesh builds its commands.
	 */
	private static ObjectList renderCalls = new ObjectList();
	/**
	 * Arrays of GL buffer names handed over by release, kept until deleteBuffers is called with a
	 * GL context.
	 */
	private static ObjectList bufferNames = new ObjectList();
	/**
	 * Shared scratch vector for isVisible, overwritten on each call.
	 */
	private static Vector3 tmpCenter = new Vector3();

	private boolean alphaTested;
	private boolean doubleSided;
	private boolean unlit;
	private boolean hasSkin;
	private float radius;
	private Vector3 center;

	/**
	 * Flat table of three ints per submesh: texture slot, then start and count measured in
	 * triangles of three indices each, as buildRenderCalls reads them.
	 */
	private int[] submeshes;
	/**
	 * Per-submesh bone map read from signed bytes; entry i sends pose matrix block i to slot
	 * boneIndices[n][i], and negative entries are skipped.
	 */
	private int[][] boneIndices;
	private short[] track;
	private NavMesh navMesh;

	/**
	 * GL buffer names stay 0 until uploadBuffers runs, and vboPositions doubles as the uploaded
	 * flag. Normals and weights stay 0 when their blocks are empty.
	 */
	private int vboPositions;
	private int vboNormals;
	private int vboUvs;
	private int vboWeights;
	private int vboIndices;

	private String resourceName;
	/**
	 * Count of stream bytes still unread right after the header, used by uploadBuffers to skip
	 * back to the vertex blocks.
	 */
	private int dataOffset;
	private int lastUsedFrame;
	/**
	 * memorySize estimates the decoded vertex data and is what getSize reports; budgetBytes is
	 * what was charged to MemoryBudget and is freed by release.
	 */
	private int memorySize;
	private int budgetBytes;

	public static void renderScaled(AdaEGL20 gl,float size)
	{
		// Draws only during the opaque pass and only when the renderer has a current tag. The
		// sprite is scaled so its first quad's width becomes size: size 4 over a width of 2 scales
		// by 2.
		if(!SceneRenderer.isOpaquePassFlag()) return;
		String tag=SceneRenderer.getCurrentTag();
		if(tag==null) return;
		
		Sprite spt=Sprite.load(tag);
		// The push/pop pair keeps the scale from leaking into later draws, and the pop runs
		// whether or not applyScale allowed drawing.
		gl.pushMatrix();
		if(BufferUtil.applyScale(gl,size/spt.getQuadWidth(0),
							SceneRenderer.getCurrentLevel()+1)){
			SceneRenderer.addSpriteRender(gl,Sprite.load(tag),0);
		}
		
		gl.popMatrix();
	}

	public static void releaseBuffers(AdaEGL20 gl){
		deleteBuffers(gl);
	}

	public static void deleteBuffers(AdaEGL20 gl){
		for(int n=0;n<bufferNames.size();++n){
			int[] names=(int[])bufferNames.get(n);
			gl.glDeleteBuffers(names.length,names,0);
		}
		bufferNames.clear();
	}

	public static Mesh getOrLoad(String resName)
	{
		// Meshes are found by name. On a miss the constructor may throw EngineException, in which
		// case nothing is added.
		Mesh mesh = (Mesh)VideoMemory.find(resName);
		if(mesh==null){
			mesh = new Mesh(resName);
			// Both hit and miss stamp the current frame, so isExpired is false for this frame.
			mesh.lastUsedFrame=EngineBase.getFrameCount();
			VideoMemory.add(mesh);
		}
		else{
			mesh.lastUsedFrame=EngineBase.getFrameCount();
		}

		return mesh;
	}
	
	public Mesh(String resName)
	{
		try(DataInputStream is = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resName)))){
            // Asks the budget for twice the bytes the stream reports available before parsing
            // anything.
            MemoryBudget.tryAllocate(is.available()*2);

            int version=is.readInt();
    		// Only format version 120 is accepted; any other value ends up as the EngineException
    		// rethrown below.
    		if(version!=120) throw new RuntimeException("Mesh version error "+resName);
            
    		boolean optimized=is.readBoolean();
    		// Optimized files carry only the NavMesh. The vertex fields and tables keep their
    		// defaults; its size is charged as release frees it.
    		if(optimized){
    			navMesh=new NavMesh(is);
    			budgetBytes=navMesh.getByteSize();
    			is.close();
        		resourceName=resName;
    			MemoryBudget.allocate(budgetBytes);
    			return;
    		}
    		
    		this.alphaTested = is.readBoolean();
            this.doubleSided = is.readBoolean();
            this.unlit = is.readBoolean();
            this.center = new Vector3(is.readFloat(),is.readFloat(),is.readFloat());
            this.radius = is.readFloat();

            // Records how many bytes remain at the start of the position block; uploadBuffers
            // subtracts this from its own available count to skip the header.
            dataOffset=is.available();	// remember data offset
            int n,end;
            float[]offset=new float[3];
            float[]scale=new float[3];
            for(n=0;n<3;++n){
                offset[n]=is.readFloat();
                scale[n]=is.readFloat();
            }
            
            // Each block starts with an element count. Positions are three shorts per vertex and
            // memorySize counts them as floats, so 100 vertices skip 600 bytes and add 1200.
            end=is.readInt();
            end=end*3*2;
            memorySize+=end*2;
            is.skipBytes(end);

            // Normals are three signed bytes per vertex, counted at four bytes each once decoded
            // to floats.
            end=is.readInt();
            end=end*3*1;
            memorySize+=end*4;
            is.skipBytes(end);

            offset=new float[2];
            scale=new float[2];
            for(n=0;n<2;++n){
                offset[n]=is.readFloat();
                scale[n]=is.readFloat();
            }
            
            // UVs are two shorts per vertex, counted at twice their file size.
            end=is.readInt();
            end=end*2*2;
            memorySize+=end*2;
            is.skipBytes(end);

            // Weights are four bytes per vertex; a nonzero count marks the mesh as skinned.
            end=is.readInt();
            hasSkin = end>0;
            end=end*4*1;
            memorySize+=end*4;
            is.skipBytes(end);

            // Triangles are three shorts each, also counted at twice their file size.
            end=is.readInt();
            end=end*3*2;
            memorySize+=end*2;
            is.skipBytes(end);

            end=is.readInt();
            // Each submesh has three ints and then a bone list: a short length followed by that
            // many signed bytes.
            submeshes=new int[end*3];
            boneIndices=new int[end][];
            for(n=0;n<end;++n){
                int base=n*3;
                submeshes[base+0]=is.readInt();
                submeshes[base+1]=is.readInt();
                submeshes[base+2]=is.readInt();

                short len=is.readShort();
                int[]bones=new int[len];
                for(short i=0;i<bones.length;++i){
                    bones[i]=is.readByte();
                }
                boneIndices[n]=bones;
            }
            budgetBytes+=submeshes.length*2;
            
            // The track is a count followed by that many shorts, kept in memory for writeTrack and
            // draw.
            end=is.readInt();
            track=new short[end];
            for(n=0;n<end;++n){
            	track[n]=is.readShort();
            }
            
            budgetBytes+=end*2;

            is.close();
            resourceName=resName;
    		// The budget is claimed only after a full parse. Any failure is rethrown as
    		// EngineException code 1.
    		MemoryBudget.allocate(budgetBytes);
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			throw new EngineException(1,"Don't load "+ resName);
		}

	}

	public NavMesh getNavMesh()
	{
		return navMesh;
	}

	private void uploadBuffers(AdaEGL20 gl)
	{
		try(DataInputStream is = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resourceName)))){
			MemoryBudget.tryAllocate(is.available()*2);
			
			Sprite.releaseAllHandles(gl);
			ResourceModule.releaseGl(gl);

			// Lands on the position block: the count available now minus the count that remained
			// there equals the header length.
			is.skipBytes(is.available()-dataOffset);

			float[]offset=new float[3];
			float[]scale=new float[3];
			for(int n=0;n<3;++n){
				offset[n]=is.readFloat();
				scale[n]=is.readFloat();
			}

			int n,end;
			end=is.readInt();
			// VideoMemory.buffer is shared scratch space: each block clears it, fills it, flips it
			// and uploads it before the next block reuses it.
			VideoMemory.buffer.clear();
			for(n=0;n<end;++n){
				for(int i=0;i<3;++i){
					// Dequantizes each short as offset + scale * value per axis; offset 1, scale
					// 0.5 and a stored 4 give 3.0.
					VideoMemory.buffer.putFloat(offset[i]+scale[i]*is.readShort());
				}
			}
			VideoMemory.buffer.flip();
			vboPositions=Sprite.uploadBuffer(gl,GLES20.GL_ARRAY_BUFFER,VideoMemory.buffer);

			end=is.readInt();
			VideoMemory.buffer.clear();
			// 0.0078125 is 1/128, so a stored 127 becomes about 0.992 and -128 becomes -1.0.
			float factor=0.0078125f;
			for(n=0;n<end;++n){
				for(int i=0;i<3;++i){
					VideoMemory.buffer.putFloat(is.readByte()*factor);
				}
			}
			VideoMemory.buffer.flip();
			// An empty block uploads nothing and leaves the buffer name at 0.
			if(VideoMemory.buffer.limit()>0){
				vboNormals=Sprite.uploadBuffer(gl,GLES20.GL_ARRAY_BUFFER,VideoMemory.buffer);
			}

			offset=new float[2];
			scale=new float[2];
			for(n=0;n<2;++n){
				offset[n]=is.readFloat();
				scale[n]=is.readFloat();
			}

			end=is.readInt();
			VideoMemory.buffer.clear();
			for(n=0;n<end;++n){
				for(int i=0;i<2;++i){
					VideoMemory.buffer.putFloat(offset[i]+scale[i]*is.readShort());
				}
			}
			VideoMemory.buffer.flip();
			vboUvs=Sprite.uploadBuffer(gl,GLES20.GL_ARRAY_BUFFER,VideoMemory.buffer);

			end=is.readInt();
			VideoMemory.buffer.clear();
			factor=0.01f;
			// Reads four bytes per vertex. Even positions are stored as read and odd positions are
			// multiplied by 0.01, so a stored 50 at an odd position becomes 0.5.
			for(n=0;n<end*4;++n){
				float data=is.readByte();
				if((n&1)==1) data=factor*data;
				VideoMemory.buffer.putFloat(data);
			}
			VideoMemory.buffer.flip();
			if(VideoMemory.buffer.limit()>0){
				vboWeights=Sprite.uploadBuffer(gl,GLES20.GL_ARRAY_BUFFER,VideoMemory.buffer);
			}

			end=is.readInt();
			VideoMemory.buffer.clear();
			// Indices are copied unchanged as shorts, three per triangle.
			for(n=0;n<end*3;++n){
				VideoMemory.buffer.putShort(is.readShort());
			}
			VideoMemory.buffer.flip();
			vboIndices=Sprite.uploadBuffer(gl,GLES20.GL_ARRAY_BUFFER,VideoMemory.buffer);
		}
		catch(Exception e){
			e.printStackTrace(System.out);
			throw new EngineException(1,"Don't load "+ resourceName);
		}
	}
	
	@Override
	public boolean isExpired()
	{
		// A mesh counts as expired once it was not used in the current frame.
		return lastUsedFrame<EngineBase.getFrameCount();
	}

	@Override
	public int getSize()
	{
		return memorySize;
	}

    public boolean isVisible(AdaEGL20 gl, FloatBufferPool bones)
    {
        // Scales the radius by the length of the matrix's second column (m01, m11, m21) and tests
        // the center, transformed into view space, against the renderer.
        Matrix m=gl.getViewModelMatrix();
        float scale=(float)Math.sqrt(m.m01*m.m01+m.m11*m.m11+m.m21*m.m21);
        m.transform(tmpCenter.set(center));
        return SceneRenderer.isVisible(tmpCenter,radius*scale);
    }

    public boolean isAlphaTested()
    {
        return alphaTested;
    }

	public void writeTrack(IntStack out)
	{
		// An empty track writes nothing.
		if(track.length<1) return;
		
		SceneElement.drawCommandsAt(out,track,0,7);
	}

	public void draw(AdaEGL20 gl,FloatBufferPool bones,String[] textures)
	{
		float[] color=gl.getColor();
		// Alpha below 0.01 or a failed bounds test skips the mesh entirely.
		if(color[3]<0.01f || !isVisible(gl,bones)){
			return;
		}

		// Fully opaque meshes that are not alpha tested, or are double sided or unlit, draw
		// immediately; multiply blending applies only when all three flags are set. Everything
		// else, including any alpha below 1, is queued with SceneRenderer.addMeshRender.
		if(!(color[3]<1.0f) && (!alphaTested || doubleSided || unlit)){
			drawWithBlend(gl,bones,textures,alphaTested && doubleSided && unlit);
			
			// For unskinned meshes with a track, a sprite sized to twice the larger of track[5]
			// and track[7] is drawn, so such tracks need at least eight entries.
			if(bones==null && track.length>0){
				renderScaled(gl,Math.max(track[5],track[7])*2);
			}
			return;
		}
		
		SceneRenderer.addMeshRender(gl,this,bones,textures);
	}

	public void drawWithBlend(AdaEGL20 gl,FloatBufferPool bones,String[]textures,boolean multiplyBlend)
	{
		ShaderRenderer shader=ShaderManager.getCurrent();
		// Returns before touching any GL state when the shader renderer reports that drawing is
		// skipped.
		if(ShaderRenderer.isDrawingSkipped()) {
			return;
		}

		// The add-blend state is saved so the multiply path can restore the matching blend
		// function afterwards.
		boolean addMode = gl.isAddBlend();

		if (multiplyBlend) {
			gl.setAddBlend(false);
			// With DST_COLOR and SRC_COLOR the result is twice source times destination, and depth
			// writes are off for this pass.
			gl.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
			gl.glEnable(GLES20.GL_BLEND);
			gl.glDepthMask(false);
		}

		boolean hasAlpha = buildRenderCalls(gl, bones, textures);

		if (bones != null) {
			shader.drawSkeletons(gl,renderCalls,alphaTested,doubleSided,unlit,hasAlpha);
		} else {
			shader.drawMeshes(gl,renderCalls,alphaTested,doubleSided,unlit,hasAlpha);
		}

		// Restores the blend function for the saved mode, then leaves blending disabled and depth
		// writes on.
		if (multiplyBlend) {
			if(!addMode){
				gl.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			else{
				gl.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE);
			}
			gl.setAddBlend(addMode);
			gl.glDisable(GLES20.GL_BLEND);
			gl.glDepthMask(true);
		}
	}

	private boolean buildRenderCalls(AdaEGL20 gl, FloatBufferPool bones, String[] textures)
	{
		// Uploads vertex data on first use, then fills the shared renderCalls list with one
		// command per submesh.
		int end=submeshes.length/3;
		renderCalls.clear();
		if(vboPositions==0) uploadBuffers(gl);
		
		for(int n=0;n<end;++n)
		{
			DrawCommand dc=BufferUtil.obtainDrawCommand();
			renderCalls.add(dc);

			int base=n*3;
			// Offsets are in bytes and counts are in indices: start 10 and count 4 give offset 60
			// and 12 indices.
			int indexOffset=submeshes[base+1]*2*3;
			int indexCount=submeshes[base+2]*3;

			Sprite sprt=Sprite.load(textures[submeshes[base+0]]);
			dc.texture=sprt.getTexture(gl);
			dc.secondTexture=sprt.getAlphaTexture(gl);

			if(bones!=null){
				int[] boneMap=boneIndices[n];
				// Pose block i is copied to slot boneMap[i]. A map of {3,-1,0} copies block 0 to
				// slot 3 and block 2 to slot 0, for a count of 2.
				System.arraycopy(boneMap,0,dc.skeletonMap,0,boneMap.length);
				dc.skeletonMapCount=boneMap.length;
				int count=0;
				for(int i=0;i<boneMap.length;++i){
					if(boneMap[i]<0) continue;

					System.arraycopy(bones.getBuffer(),i*16,dc.skeletonMatrices,boneMap[i]*16,16);
					++count;
				}
				dc.skeletonMatrixCount=count;
			}

			dc.positionBuffer=vboPositions;
			dc.normalBuffer=vboNormals;
			dc.texCoordBuffer=vboUvs;
			dc.boneBuffer=vboWeights;
			dc.indexBuffer=vboIndices;
			dc.indexOffset=indexOffset;
			dc.indexCount=indexCount;
		}

		// Reports alpha when the first submesh's sprite has a second texture; reading element 0
		// needs at least one submesh.
		return ((DrawCommand)renderCalls.get(0)).secondTexture>0;
	}
	
	@Override
	public void release()
	{
		// Buffers are only queued here; deleteBuffers deletes them later with a GL context.
		if(vboPositions!=0){
			bufferNames.append(new int[]{vboPositions,vboNormals,vboUvs,vboWeights,vboIndices});
		}

		navMesh=null;
		submeshes=null;
		boneIndices=null;
		MemoryBudget.free(budgetBytes);
		budgetBytes=memorySize=0;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Compares against a String name, not a Mesh.
		return resourceName.equals((String)obj);
	}
}
