/*
 * Builds shader programs from an effect table. loadShaderNames reads the name list for an effect
 * id, and loadEffect registers each triple as a program. Subclass constructors run this
 * constructor first, so every subclass holds the effect 1 programs plus its own.
 */
package shader;

import common.ObjectList;

import engine.ItemTable;
import engine.EngineException;

import engine.detail.ShaderRenderer;
import engine.detail.Variant;

/*
 * 默认的着色器
 */
public class DefaultShader extends ShaderRenderer {

	/**
	 * Path passed to ItemTable.load; it must be set before any shader is constructed.
	 */
	private static String effectTable = null; // 当前的效果配置表

	public static void setEffectTable(String path) {
		effectTable = path;
	}

	// 加载着色器名字
	public static String[] loadShaderNames(int effectId) {
		ObjectList rows = new ObjectList();
		try {
			ItemTable table = ItemTable.load(effectTable);
			table.fillRowsSingle(effectId, rows, false);
			// Column 1 of the effect's row is read as an array of string nodes. Any failure is
			// rethrown as EngineException code 4.
			ObjectList nodes = ((Variant) rows.get(1)).getArrayList();
			String[] names = new String[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				names[i] = ((Variant) nodes.get(i)).getString();
			}
			return names;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(4, "Don't parse effect " + effectId);
		}
	}

	@Override
	public String getName() {
		return "default";
	}

	public DefaultShader() {
		this.loadEffect(1);
	}

	// 加载着色器信息
	protected void loadEffect(int effectId) {
		String[] shaderNames = loadShaderNames(effectId);
		// Triples are program, vertex and fragment base names: mesh1, a, b registers mesh1 with
		// a.vs and b.fs.
		for (int i = 0; i < shaderNames.length; i += 3) {
			this.addProgram(shaderNames[i], shaderNames[i + 1] + ".vs", shaderNames[i + 2] + ".fs");
		}
	}
}
