package cz.valdetix.radicalchat;

import com.lanteza.wms.sharedobject.ISharedObject;

import cz.valdetix.radicalchatservice.ChatRoom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p> Informace o místnosti. <br>
 * (třída) </p>
 */
public class RoomInfo {

    public ChatRoom room;
    public static int GC_COUNTER_DEFAULT_VALUE = 3;
    public int gcCounter = GC_COUNTER_DEFAULT_VALUE;
    public ISharedObject so;        // share object odpovídající dané místnosti
    public boolean softClosed = false;
    public int defaultNextCheck = -1;
    public Map<String, Command> skinChanges = new HashMap<String, Command>();  // uchovaná skin změna - map:  <name skin objektu, Server command odpovídající změně skin objektu a posílaný klientům.>
    public Mutex skinChangesMutex = new Mutex("RoomInfoMutex");
    public String skinChangesLastUpdateUID = Const.generateNextContinuousUID();
    public String skinChangesText = "";
    public String skinChangesTextLastUpdateUID = Const.generateNextContinuousUID();

    /**
     * Přidání aktualizace mapy skin objektů pro nově se připojujícího klienta.
     * Vloží vztah mezi jmenem skin objektu a aktualizací tohoto objektu.
     * @param skinChange Server command, kterým je reprezentována informace o aktualizaci skin changes.
     */
    public void addSkinObjectUpdate(Command skinChange) {
        // Null commands and parameters of length 0 or 1 are skipped silently, without a warning.
        if(skinChange!=null && skinChange.commandParams.length()>1) {
            // The map key is the text between the escaped Name tags, so commands without that tag
            // are only logged and never stored.
            StringComplexResult name = Const.getTextInsideTags("&lt;Name&gt;", "&lt;/Name&gt;", skinChange.commandParams, 0/*fromWhere*/);
            if(name.isValid) {
                try {
                    // Locking sits inside the outer try, so a failure to lock is logged together
                    // with any other error instead of reaching the caller.
                    skinChangesMutex.lock();
                    try {
                        // vložení skinChange proběhne jen pokud nahrazuje skinChange s menším nebo shodným UID, nebo je nové
                        Command actualSkinObject = skinChanges.get(name.text);
                        // An update whose UID is equal to or greater than the stored one wins, so
                        // an older command arriving late cannot overwrite a newer state of the
                        // same skin object.
                        if(actualSkinObject==null || actualSkinObject.UID.compareTo(skinChange.UID)<=0) {
                            skinChanges.put(name.text, skinChange);
                            skinChangesLastUpdateUID = Const.generateNextContinuousUID();
                        }
                    } finally {
                        skinChangesMutex.release();
                    }
                } catch (Exception err) {
                    Logger.error("Error in addSkinChages, in room \""+room.getUID()+"\".", err);
                }
            } else {
                Logger.warn("Dynamic skin cannot be updated, name tag was not found in "+skinChange.commandParams);
            }
        }
    }

    /**
     * Zruší veškeré aktualizace daného skin objektu.
     * @param skinChange Aktualizace skin objektu, která značí požadavek na smazání databáze aktualizací.
     */
    public void deleteAllSkinObjectUpdates(Command skinChange) {
        String name = Const.getCommandParam("name", skinChange.commandParams, Const.NONE);
        try {
            skinChangesMutex.lock();
            try {
                // odmazání skinChange proběhne jen pokud nahrazuje skinChange s menším nebo shodným UID
                Command actualSkinObject = skinChanges.get(name);
                // Removal obeys the same UID ordering as adding: a delete older than the stored
                // update is ignored and the newer update survives.
                if(actualSkinObject!=null && actualSkinObject.UID.compareTo(skinChange.UID)<=0) {
                    if(skinChanges.remove(name)!=null) {
                        skinChangesLastUpdateUID = Const.generateNextContinuousUID();
                    }
                }
            } finally {
                skinChangesMutex.release();
            }
        } catch (Exception err) {
            Logger.error("Error in deleteAllSkinObjectUpdates, in room \""+room.getUID()+"\".", err);
        }
    }

    /**
     * Vrací všechny aktualizace dynamického skinu, tzn. všechny informace o aktualizaci skinu aktuální místnosti.
     * Text se znovu sestavuje jen tehdy, když se od posledního sestavení změnily aktualizace.
     * @return Serializované aktualizace všech skin objektů spojené za sebou.
     */
    public String getAllSkinObjectsUpdatesAsText() {
        // Compares references, not contents: the text is rebuilt whenever the stored UID is a
        // different String object from the last one used, which is true after every add or delete
        // since each assigns a freshly generated UID.
        if(skinChangesTextLastUpdateUID!=skinChangesLastUpdateUID) {
            try {
                skinChangesMutex.lock();
                try {
                    // Entries come out in hash-map order, so the joined text has no guaranteed
                    // order of skin objects.
                    Iterator it = skinChanges.entrySet().iterator();
                    StringBuilder sb = new StringBuilder();
                    while(it.hasNext()) {
                        Map.Entry pairs = (Map.Entry)it.next();
                        Command skinChange = (Command)pairs.getValue();
                        sb.append(skinChange.serializeToString());
                    }
                    skinChangesText = sb.toString();
                    // Recording the UID the text was built from makes later calls return the
                    // cached text until the map changes again.
                    skinChangesTextLastUpdateUID = skinChangesLastUpdateUID;
                } finally {
                    skinChangesMutex.release();
                }
            } catch (Exception err) {
                Logger.error("Error in getAllSkinChangesAsText, in room \""+room.getUID()+"\".", err);
            }
        }
        return skinChangesText;
    }

}
