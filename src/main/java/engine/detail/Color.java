/*
 * Holds one RGBA color as four float channels, normally in 0..1. It converts byte-and-percentage
 * values, packed RGB ints, float arrays and the current color of an AdaEGL20 context into those
 * channels, and writes them back into that context.
 */
package engine.detail;

import adapter.AdaEGL20;

public final class Color {
  public Color(int r, int g, int b, int a) {
    this.setFromBytes(r, g, b, a);
  }

  public Color(int argb) {
    this.setFromArgb(argb);
  }

  /**
   * Opaque white.
   */
  public Color() {
    this.red = 1.0F;
    this.green = 1.0F;
    this.blue = 1.0F;
    this.alpha = 1.0F;
  }

  /**
   * Reads entries 0..3 as red, green, blue and alpha, so the array needs at least four.
   */
  public void setFromArray(float[] colors) {
    this.red = colors[0];
    this.green = colors[1];
    this.blue = colors[2];
    this.alpha = colors[3];
  }

  public void loadFromEgl(AdaEGL20 gl) {
    float[] colors = gl.getColor();

    this.red = colors[0];
    this.green = colors[1];
    this.blue = colors[2];
    this.alpha = colors[3];
  }

  public void set(float r, float g, float b, float a) {
    this.red = r;
    this.green = g;
    this.blue = b;
    this.alpha = a;
  }

  // Color channels are 0..255, alpha is a percentage 0..100
  public void setFromBytes(int r, int g, int b, int a) {
    // Example: (255, 128, 0, 50) gives red 1.0, green about 0.502, blue 0 and alpha 0.5.
    this.red = r / 255.0F;
    this.green = g / 255.0F;
    this.blue = b / 255.0F;
    this.alpha = a / 100.0F;
  }

  public void setFromArgb(int argb) {
    // The top byte is ignored and alpha is always 1.0. 0x80FF8000 gives red 1.0, green 128/255 and
    // blue 0.
    this.setFromBytes(argb >>> 16 & 255, argb >>> 8 & 255, argb >>> 0 & 255, 100);
  }

  public void applyToEgl(AdaEGL20 gl) {
    float[] colors = gl.getColor();

    // Writes into the array gl.getColor returns instead of allocating one, then hands that array
    // to setColor.
    colors[0] = this.red;
    colors[1] = this.green;
    colors[2] = this.blue;
    colors[3] = this.alpha;

    gl.setColor(colors);
  }

  public float red;
  public float green;
  public float blue;
  public float alpha;
}
