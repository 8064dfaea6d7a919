package fennerel.spelain.se.soap;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Caches one Serializable in memory, stored in a private file named after idCode.
 */
public class PersistentFileManager
{
    private Serializable data = null;
    /**
     * Stays -1 until setIdCode is called, so the default file name is "-1".
     */
    private int idCode = -1;

    public void setIdCode(int idCode)
    {
        this.idCode = idCode;
    }

    /**
     * Returns this object's contents from persistent memory. If changes are
     * made to the object's contents, it is necessary to call
     * {@link #setContents(Serializable)} to keep the object in persistence.
     *
     * @return the object's stored contents.
     */
    public Serializable getContents()
    {
        // Read only on the first call; later calls return the cached object until commit clears
        // it.
        if (data == null)
        {
            try
            {
                InputStream fin = getContext().openFileInput(String.valueOf(idCode));
                if (fin != null)
                {
                    try
                    {
                        ObjectInputStream ois = new ObjectInputStream(fin);
                        data = (Serializable) ois.readObject();
                    } catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        // Closed whether the read succeeds or not.
                        fin.close();
                    }
                }
            }
            // treat file-not-found and other IO errors as no data.
            catch (Throwable e)
            {
            }
        }
        return data;
    }

    /**
     * Sets this object's contents in memory in anticipation of a call to
     * commit. If you wish to persist the new contents, call
     * {@link #commit()} to make a permanent commit of these contents.
     *
     * @param data the new object's contents
     */
    public void setContents(Serializable data)
    {
        this.data = data;
    }

    /**
     * Permanently commits the last call's {@link #setContents(Serializable)} to
     * persistent memory. It is not necessary to call this method unless a call
     * to {@link #setContents(Serializable)} has been made.
     */
    public void commit()
    {
        // Null contents are never written, so calling commit cannot erase an existing file.
        if (data != null)
        {
            try
            {
                FileOutputStream fos = getContext().openFileOutput(String.valueOf(idCode), Context.MODE_PRIVATE);
                try
                {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(data);
                    oos.flush();
                } finally
                {
                    fos.close();
                }
            } catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        // Cleared even if writing failed, so the next getContents reloads from the file.
        data = null;
    }

    public Context getContext()
    {
        return ContentManager.INSTANCE.getContext();
    }
}
