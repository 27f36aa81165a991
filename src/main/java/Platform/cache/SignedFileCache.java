/*
 * Stores named blobs for one cache name and version in two app-private files. The data file holds
 * blobs back to back. The append-only signature file holds records, each a UTF key and three ints
 * for offset, length and state. The constructor replays the signature file into index, keeping the
 * last record per key, and into entries, in write order. put appends the blob and a record and
 * counts superseded bytes as waste; once waste passes compactThreshold, compact rewrites both
 * files with live entries only. All file work runs under one static lock, and setContext must be
 * called before any instance is built.
 */
package Platform.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import start.MainActivity;

public class SignedFileCache {
    public final byte    version;                        // part of the cache file names
    /**
     * Static, so every instance, even one for other files, serializes on it.
     */
    private static final Object lock      = new Object();
    private       int    totalSize        = 0;
    private       int    entryCount       = 0;
    private final String prefix;                         // file name prefix
    /**
     * Maps each key to its current entry. entries also keeps superseded and deletion records in
     * write order, which compact needs in order to walk the data file sequentially.
     */
    private       HashMap              index      = new HashMap ();  // hashmap of keys -> entries
    private       ArrayList            entries    = new ArrayList (); // arraylist of entries
    /**
     * Bytes of superseded entries that still sit in the data file.
     */
    private       int                  wastedBytes= 0;
    /**
     * 5 * 1024 = 5120 bytes of waste triggers compaction at the end of put.
     */
    private final int                  compactThreshold = 5 * 1024;
    private       static Context       context;

    public static void setContext (Context c) {
      context = c;
    }

    public SignedFileCache(String n, byte sig) {

        version = sig;

        FileOutputStream fos;
        FileInputStream fis = null;
        DataInputStream dis;
        synchronized (lock) {

                // The name joins the bridge id, the cache name and the version, so a different sig
                // byte reads and writes a separate pair of files.
                prefix = MainActivity.getGameBridge ().getId () + "x" + n + "v" + version;

                if (context.getFileStreamPath (prefix+".sig").exists()) {
                  try {
                  fis = context.openFileInput (prefix+".sig");
                  dis = new DataInputStream (fis);        
                  // Reading stops when no bytes remain. An IOException ends the replay, keeping
                  // the records read so far.
                  while (fis.available () > 0) {
                    String key = dis.readUTF ();
                    IndexEntry e = new IndexEntry (key, dis.readInt (), dis.readInt (), dis.readInt ());
                    // A later record for the same key supersedes the earlier one: the earlier
                    // entry's length counts as waste and it leaves the index, though it stays in
                    // entries.
                    if (index.get (key) != null) { wastedBytes+= ((IndexEntry)index.get (key)).getLength(); ((IndexEntry)index.remove (key)).markDeleted(); entryCount--; }
                    // A deletion record (state 0) is not added, so its only effect is to remove
                    // the earlier entry.
                    if (e.getState()!=0) {
                      index.put (key, e);
                      entryCount++;
                      totalSize += e.getLength();
                      entries.add (e);
                    }
                  } 
                } catch (IOException ioe) {
                   ioe.printStackTrace();
                  
                } finally {
                  if (fis != null) {
                    try {
                     fis.close();
                    } catch (IOException ioe2) {          
                      ioe2.printStackTrace();
                    }
                  } 
                }  

                } else {
                // A missing signature file is created empty, so later appends and reads find it.
                FileOutputStream  fos1=null;
                try { 
                  fos1 = context.openFileOutput (prefix+".sig", context.MODE_PRIVATE);

                } catch (FileNotFoundException fnfe) {
                  fnfe.printStackTrace();
                } finally {
                  if (fos1 != null)
                    try {fos1.close();} catch (IOException ioe) {ioe.printStackTrace();}
                }
                }
        
                // An empty data file is created likewise, so the first put can open it to read its
                // length.
                if (!context.getFileStreamPath (prefix+".dat").exists()) {
                fos = null;
                  try { 
                  fos = context.openFileOutput (prefix+".dat", context.MODE_PRIVATE);
                  if (fos==null) return;
                  } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                  } finally {
                    if (fos != null)
                      try {fos.close();} catch (IOException ioe) {ioe.printStackTrace();}
                  }
                }
            
            
        }
    }

    /**
     * Example: entries A (100 bytes, live), B (200, superseded) and C (50, live) give a new data
     * file with A at offset 0 and C at offset 100, while B's bytes are skipped.
     */
    private void compact () throws IOException { 
        synchronized (lock) {
                // The old data file is renamed rather than read in place, because the new one
                // takes the same name.
                context.getApplicationContext().getFileStreamPath (prefix+".dat").renameTo (context.getApplicationContext().getFileStreamPath (prefix+"ondelete.dat"));// keep the old data file to copy the live entries from
                context.getApplicationContext().getFileStreamPath (prefix+".sig").delete();
                FileOutputStream fos = null;
                // Counters are rebuilt from live entries only, so waste returns to zero.
                index.clear();
                totalSize=0;
                entryCount=0;
                wastedBytes=0;
                try { 
                fos = context.openFileOutput (prefix+".dat", context.MODE_PRIVATE);
                FileInputStream fis = context.openFileInput (prefix+"ondelete.dat");
                IndexEntry ent;
                ArrayList entries2 = new ArrayList();
                int offset = 0;
                // Reads the old file in the order of entries, which is the order the blobs were
                // appended, so each entry's bytes follow the previous entry's without seeking.
                for (Iterator i = entries.iterator(); i.hasNext();) {
                    ent = (IndexEntry)i.next();
                    if (ent.getState()!=0) {
                        IndexEntry ne = new IndexEntry (ent.getKey(), offset, ent.getLength(), 1);
                        entries2.add (ne);
                        index.put (ne.getKey(), ne);
                        entryCount++;
                        totalSize += ent.getLength();
                        byte[] blob = new byte[ent.getLength()];
                        fis.read (blob, 0, ent.getLength());
                        fos.write (blob);
                        offset+= ent.getLength();                     
                    } else {
                        fis.skip (ent.getLength());                      
                    }

                }
                entries.clear();
                entries = entries2; 
                } catch (FileNotFoundException fnfe) {
                  fnfe.printStackTrace();
                } finally {
                if (fos != null)
                    try {fos.close();} catch (IOException ex) {ex.printStackTrace();}
                }

                try {
                fos = context.openFileOutput (prefix+".sig", context.MODE_PRIVATE);
                DataOutputStream dos  = new DataOutputStream (fos);
                // The rewritten signature file holds one record per live entry, each with state 1.
                for (int ei = 0; ei < entries.size(); ei++) {
                  dos.writeUTF (((IndexEntry)entries.get (ei)).getKey());
                  dos.writeInt (((IndexEntry)entries.get (ei)).getOffset());
                  dos.writeInt (((IndexEntry)entries.get (ei)).getLength());
                  dos.writeInt (1);// mark as written                        
                }              
                } catch (IOException ex) {
                  ex.printStackTrace();
                } finally {
                if (fos != null)
                    try {fos.close();} catch (IOException ex) {ex.printStackTrace();}
                }
                context.getApplicationContext().getFileStreamPath (prefix+"ondelete.dat").delete();// remove the old data file
            }
    }
    /**
     * This clears (removes) all cache-files from disk (only if both files could be deleted)!
     */
    public void clear() {
            // Nothing is reset unless the signature file is deleted first and the data file after
            // it. If either delete fails, the index and counters stay as they were.
            synchronized (lock) {
                if (context.getApplicationContext().getFileStreamPath (prefix+".sig").delete()) // delete signature-file
                    if (context.getApplicationContext().getFileStreamPath (prefix+".dat").delete()) { // then delete data-file
                        index.clear();
                        entries.clear();
                        totalSize=0;
                        entryCount=0;
                        wastedBytes=0;
                // After the reset, both files are recreated empty, as the constructor does.
                FileOutputStream fos = null;
                try { 
                    fos = context.openFileOutput (prefix+".sig", context.MODE_PRIVATE);// create new signature-file
                } catch (FileNotFoundException fnfe) {
                  fnfe.printStackTrace();
                } finally {
                    if (fos != null)
                      try {fos.close();} catch (IOException ex) {ex.printStackTrace();}
                }
                fos = null;
                try { 
                    fos = context.openFileOutput (prefix+".dat", context.MODE_PRIVATE);// create new data-file
                    if (fos==null) return;
                } catch (FileNotFoundException fnfe) {
                  fnfe.printStackTrace();
                } finally {
                if (fos != null)
                    try {fos.close();} catch (IOException ex) {ex.printStackTrace();}
                }            

          }
        }
    }
     /**
     * Appends the blob to the data file and records its entry in the signature file.
     * A null blob records the entry as deleted.
     * @param n name of the resource
     * @param b blob
     */
    public void put(String n, byte[] b) {
        synchronized (lock) {
            FileInputStream  fis=null; 
            FileOutputStream fos=null; 
            IndexEntry       ent; 
            try { 
                
            // available() on the freshly opened data file is taken as its length, which becomes
            // the new blob's offset; a blob written after a 300-byte file gets offset 300.
            fis = context.openFileInput (prefix+".dat");
            // the current length of the data file is the offset of the new data
            if (b != null) 
              ent = new IndexEntry (n, fis.available(), b.length, 1);
            else { // if b == null, then record the entry as deleted
              // A deletion record has offset 0, length 0 and state 0.
              ent = new IndexEntry (n, 0, 0, 0);// delete
              // With the increment below, a deletion record alone leaves entryCount unchanged;
              // deleting a live key this way lowers the count by one overall.
              entryCount--;
            }
            // check for existing entry
            if (index.get (n) != null) { IndexEntry old = (IndexEntry)index.remove (n); wastedBytes+= old.getLength(); if (old.getState()!=0) entryCount--; old.markDeleted(); } // don't override, but mark deleted
            index.put (n, ent);
            entries.add (ent);
            entryCount++;
            totalSize += ent.getLength();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // If the data file cannot be opened or measured, put returns before writing to
                // either file.
                return;
            } finally {
                if (fis != null)
                    try {fis.close();} catch (IOException ioe) {ioe.printStackTrace();}
            }
            // The blob is appended before its record, so when both writes succeed, the record
            // points at bytes already on disk.
            if (b != null)
                try { 
                fos = context.openFileOutput (prefix+".dat", context.MODE_PRIVATE | context.MODE_APPEND);
                fos.write (b);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } finally {
                if (fos != null)
                    try {fos.close();} catch (IOException ioe) {ioe.printStackTrace();}
                }
            // append to signed index
            try {                      
            // Appending keeps every earlier record for the key; the constructor resolves
            // duplicates by taking the last one.
            fos = context.openFileOutput (prefix +".sig", context.MODE_PRIVATE | context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream (fos);
            dos.writeUTF (ent.getKey());
            dos.writeInt (ent.getOffset());
            dos.writeInt (ent.getLength());
            dos.writeInt (ent.getState());           
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (fos != null)
                    try {fos.close();} catch (IOException ioe) {ioe.printStackTrace();}
            }
            // Compaction runs only here, after the writes, once waste passes 5120 bytes.
            if (wastedBytes > compactThreshold) {
              try { compact (); }
              catch (IOException ioe) { ioe.printStackTrace (); }
            }
            
      }
    }
    /**
     * This returns the resource stored in the cache file
     * @param n    name of the resource
     * @return blob
     */
    public byte[] get(String n) {
        synchronized (lock) {
            byte[]           buffer2 = null;
            FileInputStream  fis=null; 
            IndexEntry      ent = (IndexEntry)index.get (n); 
            // An unknown key gives null here. A deletion record also gives null, because buffer2
            // stays null, and so does a read error.
            if (ent == null) return null;                    // exit if no entry to be found
            if (ent.getState()!= 0) try {                       
            fis = context.openFileInput (prefix+".dat");
            buffer2 = new byte[ent.getLength()]; // buffer for the entry's bytes
            // Seeks by skipping offset bytes from the start of the file, then reads length bytes.
            fis.skip (ent.getOffset()); // skip to offset
            fis.read (buffer2, 0, ent.getLength()); // read specified number of bytes starting from offset
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return null;
            } finally {
                if (fis != null)
                    try {fis.close();} catch (IOException ioe) {ioe.printStackTrace();}
            }
            return buffer2;
      }
    }
    /**
     * Returns the total number of bytes of all entries in cache
     */
    public int getTotalSize() { return totalSize; }
    /**
     * Returns all the keys in the cache
     */
    public String[] getKeys() {
      synchronized (lock) {
        // The array is sized by entryCount and filled with the keys of live entries, in write
        // order.
        IndexEntry ent; String[] keys = new String[entryCount];
        int i = 0;
        for (Iterator ei = entries.iterator (); ei.hasNext();) {
          ent = (IndexEntry)ei.next ();          
          if (!(ent.getState()== 0)) { keys[i++] = ent.getKey(); }
        }
        return keys;
      }
    }
    
    /**
     * The count of live keys, as kept by the constructor, put and compact.
     */
    public int getEntryCount () { return entryCount; }
}
