package engine;

import adapter.AdaEGL20;
import common.ObjectHashMap;
import engine.detail.ShaderRenderer;

/**
 * Manages the registration and lifecycle of shaders
 * <p>Provides shader swapping support with selection by name.</p>
 */
public class ShaderManager
{

	/**
	 * Shaders keyed by name; register rejects a name that is already present.
	 */
	private static ObjectHashMap shaders = new ObjectHashMap();

	private static String currentShaderName;
	private static ShaderRenderer currentShader;

	private static int mode = -1;

	public static void register(String name, ShaderRenderer renderer)
	{
		if (shaders.containsKey(name)) {
			throw new RuntimeException("Already register shader " + name);
		}
		shaders.put(name, renderer);
	}

	public static void releaseAll(AdaEGL20 gl)
	{
		ObjectHashMap.EntryIterator it = shaders.values();
		while (it.hasNext()) {
			ShaderRenderer shader = (ShaderRenderer) it.nextEntry();
			shader.deletePrograms(gl);
		}
		// Selection is cleared along with the map, so a later select never calls resetCurrentName
		// on a shader that was already freed here.
		mode = -1;
		currentShaderName = null;
		currentShader = null;
		shaders.clear();
	}

	public static void setMode(int newMode)
	{
		mode = newMode;
	}

	public static int getMode()
	{
		return mode;
	}

	public static void select(String name)
	{
		// Re-selecting the current name returns early and does not call resetCurrentName on the
		// current shader.
		if (currentShaderName != null && currentShaderName.equals(name)) {
			return;
		}
		ShaderRenderer shader = (ShaderRenderer) shaders.get(name);
		if (shader == null) {
			throw new RuntimeException("Invalid shader " + name);
		}
		// The lookup throws before this point for an unknown name, so the old shader stays current
		// and its resetCurrentName is not called.
		if (currentShader != null) {
			currentShader.resetCurrentName();
		}
		currentShader = shader;
		currentShaderName = name;
	}

	public static ShaderRenderer getCurrent()
	{
		return currentShader;
	}
}
