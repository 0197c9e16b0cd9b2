import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Takes care of persistent storage.
 */
    
public final class RecordStoreHelper 
{

    /**
     * Saves the state of a persistable entity by serializing it 
     * to its record store.
     */
    
    public final synchronized void save (Persistable persistable) throws WvException
    {
        // Each persistable has its own store named by getTypeName, holding a single record.
        RecordStore recordStore = null;
        byte [] data;
        
        try
        {
            recordStore = RecordStore.openRecordStore (persistable.getTypeName (), true);
            DataOutputStream out;
            
            ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
            out = new DataOutputStream (bytes);
            
            persistable.writeTo (out);

            data = bytes.toByteArray ();
            
            // The first record found is overwritten so the store never grows past one record; an
            // empty store gets a new record.
            if (recordStore.getNumRecords () > 0)
                recordStore.setRecord (nextId (recordStore), data, 0, data.length);
            else 
                recordStore.addRecord (data, 0, data.length);
        }
        catch (Exception e)
        {
            // Every failure, including a write error, is wrapped with code 3022; the store is
            // still closed by finally.
            throw new WvException (3022, e, false);
        }
        finally
        {
            closeStore (recordStore);      
        }
    }
    
    /**
     * Loads the state of just a single persistable entity.
     */
    
    public final synchronized void load (Persistable persistable) throws WvException
    {
        RecordStore recordStore = null;
        
        try
        {
            recordStore = RecordStore.openRecordStore (persistable.getTypeName(), false);
            // Reads the first enumerated record, the one save writes.
            byte [] data = recordStore.getRecord (nextId (recordStore)); 
            DataInputStream in;
            
            ByteArrayInputStream bytes = new ByteArrayInputStream (data);
            in = new DataInputStream (bytes);
            
            persistable.readFrom (in);
        }
        catch (RecordStoreNotFoundException e)
        {
            // nothing has been saved yet
            throw new WvException (3027, e, false);
        }
        catch (Exception e)
        {
            throw new WvException (3023, e, false);
        }
        finally
        {
            closeStore (recordStore);      
        }
    }
    
    /**
     * Reads a string written by writeString; an empty string becomes null.
     */
        
    public static String readString (DataInputStream in) throws IOException
    {
        // readUTF never returns null, so an empty string is the only case turned into null.
        String s = in.readUTF ();
        
        if (s != null && s.length () == 0)
            s = null;
        
        return s;
    }
        
    /**
     * Writes a string as UTF; null is written as an empty string.
     */
    
    public static void writeString (String s, DataOutputStream out) throws IOException
    {
        if (s != null)
            out.writeUTF (s); 
        else
            out.writeShort (0);
    }
    
    /**
     * Id of the first record in enumeration order; with the single record kept by save, that is
     * the stored one. Throws if the store is empty.
     */
    private static int nextId (RecordStore recordStore) throws RecordStoreException
    {
        return recordStore.enumerateRecords (null, null, false).nextRecordId ();
    }

    /**
     * Close failures are ignored, so they never replace an exception already thrown by the caller.
     */
    private static void closeStore (RecordStore recordStore)
    {
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore ();                
            }
            catch (RecordStoreException e2)
             {
                 // ignore
            }
        }
    }
}
