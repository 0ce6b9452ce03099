/*
 * Draws text in one shared font through a GL-style adapter, with size, two colors and an outline
 * mode held as mutable style state. create builds the single instance from settings and reserves
 * video memory for its glyph atlas. drawAligned and drawCharAligned shift the position by
 * alignment, push a matrix, translate and scale, then either defer the draw to SceneRenderer in
 * the opaque pass or draw at once. drawText and drawCharCode draw outline copies in the bottom
 * color, then the text in the top color, and finally restore the color that was current. saveStyle
 * and applyStyle pack and unpack the style as four bytes.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaFont;
import common.BufferUtil;
import engine.detail.Color;
import engine.detail.DrawCommand;
import engine.detail.ShaderRenderer;
import engine.detail.VideoMemory;

public final class FontRenderer {
  /**
   * Текущий экземпляр (с текущим размером/масштабом) или null, если шрифт не существует
   */
  private static FontRenderer instance;
  /**
   * Масштаб по горизонтали (из настройки FontWidthScale) и по вертикали
   */
  private static float widthScale, heightScale;
  /**
   * Базовый размер шрифта
   */
  private int baseSize;
  /**
   * Дополнительный масштаб для шрифта, используемый при отрисовке текста
   */
  private float sizeRatio;
  /**
   * Last size applied by setStyle; sizeRatio is always currentSize divided by baseSize.
   */
  private int currentSize;
  /**
   * Шрифт и его метрики
   */
  private AdaFont font;
  /**
   * Цвет текста
   */
  private Color topColor;
  /**
   * Palette id behind topColor, kept only so saveStyle can record it.
   */
  private int topColorId;
  /**
   * Цвет обводки текста для режимов 1, 2 и 3
   */
  private Color bottomColor;
  private int bottomColorId;
  /**
   * Режим рисования текста
   * 0 - текст рисуется только цветом X
   * 1 - текст рисуется цветом Y со смещением (2, 2), а поверх него цветом X
   * 2 - текст рисуется цветом Y в четырёх смещениях вокруг, а поверх него цветом X
   * 3 - текст рисуется цветом Y со смещением (-2, -2), а поверх него цветом X
   */
  private int effectIndex;
  /**
   * Смещения, которые используются для рисования разных типов обводки
   */
  private static final int[][] offsetTable = new int[4][];

  /**
   * Ring of 128 four-byte buffers handed out by saveStyle, so a returned array is overwritten
   * after 128 further saveStyle calls.
   */
  private static byte[][] bytePool;
  /**
   * Grows with every saveStyle call, and the modulo picks the slot.
   */
  private static int poolIndex;

  static {
    // Each pair is a relative translate applied on top of the previous one. The last pair undoes
    // the sum of the others and is never drawn. Mode 2 draws at (0,-2), (2,0), (0,2) and (-2,0),
    // then returns to (0,0). Entry 0 stays null because effect 0 never reads the table.
    offsetTable[1] = new int[] {2, 2, -2, -2};
    offsetTable[2] = new int[] {0, -2, 2, 2, -2, 2, -2, -2, 2, 0};
    offsetTable[3] = new int[] {-2, -2, 2, 2};

    bytePool = new byte[128][];
    for (int i = 0; i < bytePool.length; i++) {
      bytePool[i] = new byte[4];
    }
  }

  /**
   * Создаёт экземпляр шрифта, если он ещё не создан
   */
  public static void create(int size, int width, int height, int capacity) {
    // A later call with another size only logs and keeps the first font.
    if (instance != null) {
      System.out.println("Font already create " + instance.baseSize);
      return;
    }

    // The setting is a percentage, so 80 gives widthScale 0.8 and heightScale min(1, 0.9712) =
    // 0.9712. Zero or negative gives 1 and 1.
    int scale = EngineSettings.getInt("FontWidthScale");
    widthScale = scale > 0 ? scale * 0.01f : 1f;
    heightScale = Math.min(1f, widthScale * 1.214f);

    instance = new FontRenderer(size, width, height, capacity);
  }

  public static FontRenderer getInstance() {
    return instance;
  }

  public static void checkStringCache(AdaEGL20 gl) {
    if (instance != null) {
      instance.font.checkStrMap(gl);
    }
  }

  public static void clearTextures(AdaEGL20 gl) {
    if (instance != null) {
      instance.font.clearTexture(gl);
    }
  }

  private FontRenderer(int size, int width, int height, int capacity) {
    topColor = new Color();
    bottomColor = new Color();
    this.baseSize = size;
    sizeRatio = 1f;
    currentSize = size;

    // The glyph atlas AdaFont allocates, one width x height texture of 2 bytes a texel, is reserved
    // from video memory: 256x256 takes 131072 bytes.
    VideoMemory.reserve(width * height * 2);
    font = new AdaFont(size, width, height, capacity);
  }

  public void setStyle(int fontSize, int colorId, int borderColorId, int effect) {
    // A value of -1 leaves that part of the style unchanged. With base 16, fontSize 24 gives
    // sizeRatio 1.5.
    if (fontSize != -1 && fontSize != currentSize) {
      sizeRatio = (float)fontSize / baseSize;
      this.currentSize = fontSize;
    }
    if (colorId != -1) {
      Color c = EngineSettings.getColor(colorId);
      // Alpha is left at 0 here because drawing replaces it with the current alpha.
      topColor.set(c.red, c.green, c.blue, 0);
      topColorId = colorId;
    }
    if (borderColorId != -1) {
      Color c = EngineSettings.getColor(borderColorId);
      bottomColor.set(c.red, c.green, c.blue, 0);
      bottomColorId = borderColorId;
    }
    if (effect != -1) {
      effectIndex = effect;
    }
  }

  public void applyStyle(byte[] style) {
    // The size byte is read unsigned, so it is never -1. The other three bytes sign-extend, so
    // 0xff becomes -1 and keeps the current value.
    setStyle(0xff & style[0], style[1], style[2], style[3]);
  }

  public byte[] saveStyle() {
    byte[] style = bytePool[poolIndex++ % bytePool.length];
    // Only the low 8 bits of the size are kept, so 300 is saved as 44.
    style[0] = (byte)(currentSize & 0xff);
    style[1] = (byte)topColorId;
    style[2] = (byte)bottomColorId;
    style[3] = (byte)effectIndex;
    return style;
  }

  /**
   * Рисует заданную строку в указанных координатах согласно align
   */
  public void drawAligned(AdaEGL20 gl, String text, float x, float y, int align) {
    if (text == null) {
      return;
    }

    // Aligns 0, 6 and 7 get no horizontal shift, and the text is not measured for them.
    if (align != 0 && align != 7 && align != 6) {
      x += Sprite.alignOffsetX(align, measureText(text));
    }
    // The vertical alignment offset is added in the overlay pass and subtracted otherwise.
    if (SceneRenderer.isOverlayPassFlag()) {
      y += Sprite.alignOffsetY(align, currentSize);
    } else {
      y -= Sprite.alignOffsetY(align, currentSize);
    }
    gl.pushMatrix();
    if (x != 0 || y != 0) {
      gl.translate(x, y, 0);
    }
    // The scale comes after the translate, so x and y stay unscaled. measureText already applies
    // the same scale, so the alignment offset matches the drawn width.
    gl.scale(sizeRatio * widthScale, sizeRatio * heightScale, 1);
    if (SceneRenderer.isOpaquePassFlag()) {
      SceneRenderer.addStringRender(gl, this, text);
    } else {
      drawText(gl, text);
    }
    gl.popMatrix();
  }

  public void drawText(AdaEGL20 gl, String text) {
    ShaderRenderer shader = ShaderManager.getCurrent();
    if (ShaderRenderer.isDrawingSkipped()) {
      return;
    }
    DrawCommand command = BufferUtil.obtainDrawCommand();
    // The result holds the texture, position buffer, texture-coordinate buffer and vertex count,
    // in that order.
    int[] drawData = font.getDrawData(gl, text);
    command.texture = drawData[0];
    command.positionBuffer = drawData[1];
    command.texCoordBuffer = drawData[2];
    command.vertexCount = drawData[3];
    // Captures the current color. Its alpha is copied into both text colors, and the color is
    // reapplied after the glyphs are drawn.
    savedColor.loadFromEgl(gl);
    if (effectIndex > 0) {
      bottomColor.alpha = savedColor.alpha;
      bottomColor.applyToEgl(gl);
      int[] offs = offsetTable[effectIndex];
      for (int i = 0; i < offs.length; i += 2) {
        gl.translate(offs[i + 0], offs[i + 1], 0);
        // True for every pair but the last, which only moves back to the start.
        if (i < offs.length - 3) {
          shader.drawQuad(gl, command);
        }
      }
    }
    topColor.alpha = savedColor.alpha;
    topColor.applyToEgl(gl);
    shader.drawQuad(gl, command);
    savedColor.applyToEgl(gl);
  }

  /**
   * Рисует текст с заданным кодом в указанных координатах с учетом выравнивания
   */
  public void drawCharAligned(AdaEGL20 gl, int code, float x, float y, int align) {
    // chars[0] holds the character count, and the characters start at index 1.
    char[] chars = BufferUtil.getChars(code);

    if (align != 0 && align != 7 && align != 6) {
      x += Sprite.alignOffsetX(align, measureChars(chars, 1, chars[0]));
    }
    if (SceneRenderer.isOverlayPassFlag()) {
      y += Sprite.alignOffsetY(align, currentSize);
    } else {
      y -= Sprite.alignOffsetY(align, currentSize);
    }
    gl.pushMatrix();
    if (x != 0 || y != 0) {
      gl.translate(x, y, 0);
    }
    gl.scale(sizeRatio * widthScale, sizeRatio * heightScale, 1);
    if (SceneRenderer.isOpaquePassFlag()) {
      SceneRenderer.addCharRender(gl, this, code);
    } else {
      drawCharCode(gl, code);
    }
    gl.popMatrix();
  }

  /**
   * Рисует текст с заданным кодом в текущих координатах
   */
  public void drawCharCode(AdaEGL20 gl, int code) {
    ShaderRenderer shader = ShaderManager.getCurrent();
    if (ShaderRenderer.isDrawingSkipped()) {
      return;
    }
    DrawCommand command = BufferUtil.obtainDrawCommand();
    int[] drawData = font.getDrawData(gl, code);
    command.texture = drawData[0];
    command.positionBuffer = drawData[1];
    command.texCoordBuffer = drawData[2];
    command.vertexCount = drawData[3];
    savedColor.loadFromEgl(gl);
    if (effectIndex > 0) {
      bottomColor.alpha = savedColor.alpha;
      bottomColor.applyToEgl(gl);
      int[] offs = offsetTable[effectIndex];
      for (int i = 0; i < offs.length; i += 2) {
        gl.translate(offs[i + 0], offs[i + 1], 0);
        if (i < offs.length - 3) {
          shader.drawQuad(gl, command);
        }
      }
    }
    topColor.alpha = savedColor.alpha;
    topColor.applyToEgl(gl);
    shader.drawQuad(gl, command);
    savedColor.applyToEgl(gl);
  }

  /**
   * Sums the raw widths of count chars from pos, then applies the same scale as drawing.
   */
  private float measureChars(char[] chars, int pos, int count) {
    float w = 0;
    for (int i = pos; i < pos + count; i++) {
      w += font.charWidth(chars[i]);
    }
    return w * sizeRatio * widthScale;
  }

  public float measureText(String text) {
    float w = 0;
    for (int i = 0; i < text.length(); i++) {
      w += font.charWidth(text.charAt(i));
    }
    return w * sizeRatio * widthScale;
  }

  public float measureChar(int code) {
    char[] chars = BufferUtil.getChars(code);
    return measureChars(chars, 1, chars[0]);
  }

  /**
   * Scaled width of a single code, with no lookup through BufferUtil.
   */
  public float getCharWidth(int code) {
    return font.charWidth(code) * sizeRatio * widthScale;
  }
  /**
   * Static scratch shared by every draw call, so drawText and drawCharCode must not overlap.
   */
  private static Color savedColor = new Color();
}
