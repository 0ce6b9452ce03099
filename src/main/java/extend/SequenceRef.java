/*
 * Holds a sprite name with part and spacing values and, if asked at construction, copies the frame
 * id of each sprite part into frames; lookup reloads the sprite by name.
 */
package extend;

import engine.Sprite;

public class SequenceRef
{
    public String name;
    public int[] frames;
    public int spacing;
    public int part;

    public SequenceRef(String spriteName, int part, int spacing, boolean collectId)
    {
        Sprite sprite;
        name = spriteName;
        this.spacing = spacing;
        this.part = part;
        // Without collectId the sprite is not loaded and frames stays null.
        if (!collectId)
        {
            return;
        }
        sprite = lookup();
        frames = new int[sprite.getPartCount()];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = sprite.getFrameId(i);
        }
    }

    public Sprite lookup()
    {
        return Sprite.load(name);
    }
}
