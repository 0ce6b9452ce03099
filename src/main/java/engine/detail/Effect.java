/*
 * Keeps a table of effect substitutions. putEntry and its shorthands insert or update entries
 * keyed by key and id in an ObjectList. resolveInto walks that list to turn a requested key and id
 * into a replacement key, id, settings and scene names. An id of -1, which the shorthand methods
 * pass, makes an entry apply to every id of its key. Callers must keep the list the put methods
 * return, because a null list is replaced by a new one.
 */
package engine.detail;

import common.ObjectList;

public class Effect {
  public Effect(String key, int id, String replacementKey, int replacementId, Variant settings, String sceneBefore, String sceneAfter) {
    this.key = key;
    this.id = id;
    this.replacementKey = replacementKey;
    this.replacementId = replacementId;
    this.settings = settings;
    this.sceneBefore = sceneBefore;
    this.sceneAfter = sceneAfter;
  }

  public Effect() {}

  /**
   * Updates the first entry with the same key and id in place, keeping its position, or appends a
   * new entry. On both paths, settings goes through the Variant constructor before it is stored.
   */
  public static ObjectList putEntry(ObjectList effectList, String key, int id, String replacementKey, int replacementId, Variant settings, String sceneBefore, String sceneAfter) {
    if (effectList == null) {
      effectList = new ObjectList();
    }

    for (int i = 0; i < effectList.size(); ++i) {
      Effect entry = (Effect) effectList.get(i);

      if (entry.key.equals(key) && entry.id == id) {
        entry.replacementKey = replacementKey;
        entry.replacementId = replacementId;
        entry.settings = new Variant(settings);
        entry.sceneBefore = sceneBefore;
        entry.sceneAfter = sceneAfter;

        return effectList;
      }
    }

    effectList.add(new Effect(key, id, replacementKey, replacementId, new Variant(settings), sceneBefore, sceneAfter));

    return effectList;
  }

  /**
   * Passing -1 for both ids makes the entry match any requested id in resolveInto, and the
   * resolved id stays unchanged.
   */
  public static ObjectList putEntryByName(ObjectList effectList, String key, String replacementKey, Variant settings, String sceneBefore, String sceneAfter) {
    return Effect.putEntry(effectList, key, -1, replacementKey, -1, settings, sceneBefore, sceneAfter);
  }

  public static ObjectList putEntryAt(ObjectList effectList, String key, int id, String replacementKey, int replacementId) {
    // Stores an id-specific entry with null settings and null scene names.
    return Effect.putEntry(effectList, key, id, replacementKey, replacementId, null, null, null);
  }

  public static ObjectList putSimpleEntry(ObjectList effectList, String key, String replacementKey) {
    return Effect.putEntry(effectList, key, -1, replacementKey, -1, null, null, null);
  }

  // Entries with a negative id match any id and keep the requested one
  public static void resolveInto(String key, int id, ObjectList effectList, Effect result) {
    // The result starts as the request itself with no settings. A null or empty list, or a list
    // with no matching key, therefore resolves to the same key and id.
    result.key = key;
    result.id = id;
    result.settings = null;
    result.sceneBefore = null;
    result.sceneAfter = null;

    if (effectList != null && effectList.size() >= 1) {
      for (int i = 0; i < effectList.size(); ++i) {
        Effect effect = (Effect) effectList.get(i);
        // Entries match on key, as putEntry matches them. Every matching entry is applied in list
        // order, so the last one wins.
        if (key.equals(effect.key)) {
          if (effect.id >= 0) {
            // An exact-id entry also replaces the id with its replacementId. ("fire", 3, "smoke",
            // 7) resolves ("fire", 3) to ("smoke", 7).
            if (effect.id == id) {
              result.key = effect.replacementKey;
              result.id = effect.replacementId;
              result.settings = effect.settings;
              result.sceneBefore = effect.sceneBefore;
              result.sceneAfter = effect.sceneAfter;
            }
          } else {
            result.key = effect.replacementKey;
            result.settings = effect.settings;
            result.sceneBefore = effect.sceneBefore;
            result.sceneAfter = effect.sceneAfter;
          }
        }
      }

    }
  }

  /**
   * key and id are what the entry matches; replacementKey and replacementId are what they resolve
   * to.
   */
  public String key;
  public int id;
  public String replacementKey;
  public int replacementId;
  public Variant settings;
  public String sceneBefore;
  public String sceneAfter;
}
