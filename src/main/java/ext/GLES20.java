/*
 * Declares native GLES 2.0 calls whose last argument is a byte offset into the bound buffer; the
 * native library loads when the class initialises.
 */
package ext;

public class GLES20 
{
    
    static { System.loadLibrary("gl-android"); }
    
    private GLES20() { }
    
    public static native  void                glVertexAttribPointer      (int indx, int size, int type, boolean normalized, int stride, int offset);
    public static native  void                glDrawElements             (int mode, int count, int type, int offset);
    
}
