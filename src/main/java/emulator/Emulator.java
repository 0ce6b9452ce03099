package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import engine.EngineSettings;
import engine.detail.Variant;

import extend.SaveStorage;

import game.GameStage;

import java.util.UUID;

/**
 * Emulator entrance
 */
public class Emulator extends AdaApplication {

    public AdaManager getAdaManager(AdaContext context) {
        EngineSettings.setInt("Quality", 2);
        EngineSettings.setInt("OS", 0);
        return new GameStage(this, context);
    }

    public void initModule() {
        EngineSettings.setInt("Agent", 500);
        EngineSettings.setInt("Channel", 1);
    }

    @Override
    public boolean invokeFunction(String name, Object key, Object value) {
        Variant out = (Variant) value;
         // Dispatches on the hash of name only. A handled name writes its result into out and
         // returns true; false leaves the name to the caller.
         switch (name.hashCode()) {
            case 472058909:
                out.setString("00000000-0000-0000-0000-000000000000");
                return true;
            case 1958493066:
                out.setString("00-00-00-00-00-00");
                return true;
            case -65120089:
                // Handled, with out left untouched.
                return true;
            case -542156326:
                out.assign(null);
                return true;
            case 491580797:
                out.setString(getUniqueId());
                return true;
            case 44414001:
                out.setNumber(999);
                return true;
            case -1257113030:
            case -1626702538:
                out.setNumber(2);
                return true;
            case -849777381:
                out.setString("");
                return true;
        }
        return false;
    }

    /**
     * The id lives in save file "unqueid" under key "id". The first call creates and saves a
     * random UUID, and later calls reload it. Any exception returns "" without saving.
     */
    public String getUniqueId() {
        // The id file is selected only while it is read or written; the script's file is selected again after.
        String selected = SaveStorage.getSelected();
        try {
            if (!SaveStorage.selectFile("unqueid")) {
                String newId = UUID.randomUUID().toString();
                SaveStorage.put("id", new Variant(newId));
                SaveStorage.save();
                return newId;
            } else {
                SaveStorage.load();
                return SaveStorage.get("id").getString();
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (selected != null) SaveStorage.selectFile(selected);
        }
    }

}
