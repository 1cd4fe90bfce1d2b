package eu.cysanex.beacons.x_base;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects by key. InternalFiles serializes each one into the app's private file of that
 * name; reading gives null when the file is absent or unreadable.
 */
public class BaseDao
{
    public enum StorageMethod
    {
        InternalFiles
    }

    private Context context;

    public BaseDao(Context context)
    {
        this.context = context.getApplicationContext();
    }

    protected void write(StorageMethod method, Object value, String key)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE)))
        {
            out.writeObject(value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected Object read(StorageMethod method, String key)
    {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key)))
        {
            return in.readObject();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
