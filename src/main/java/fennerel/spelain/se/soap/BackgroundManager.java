/*
 * Fetches the program guide for chosen days in the background and keeps the SQLite "program" table
 * in step with it. scheduleRequests builds a thread that first asks the service from
 * getEpgServiceHash for each day and reports the days it can serve through the callback. It then
 * fetches the remaining days from the service from getEpgService, rewrites each day's rows, and
 * reports again. Pauses between days spread the requests out, and day windows come from
 * TimeHelper. scheduleDescriptionRequests does the same for a single program's description, and
 * thread exits are reported to ContentManager.
 */
package fennerel.spelain.se.soap;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.util.Log;

public class BackgroundManager
{
    /**
     * Created on the first getInstance call; only the two store methods are reached through it,
     * since the schedule methods are static.
     */
    private static BackgroundManager INSTANCE = null;

    private static String TAG = BackgroundManager.class.getCanonicalName();

    public static BackgroundManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new BackgroundManager();
        }
        return INSTANCE;
    }

    /**
     * Returns the thread without starting it, so the caller must call start. daysToCheck holds
     * shifts as taken by TimeHelper.getChanelsDayStartTime, where 0 is the current channel day.
     * Example with days [0,1,2]: after delay ms it checks three days with a 30 s pause between
     * each, so the check phase takes about 60 s plus service time. Each day still missing is then
     * fetched, with 2 min between downloads.
     */
    public static Thread scheduleRequests(final List<Channel> channels, final List<Integer> daysToCheck, final boolean forceDownload, final IBackgroundManagerCallBack callback, final long delay)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                Log.d(TAG, "background thread started");

                try
                {
                    // An interrupt during the initial delay ends the thread before any request is
                    // made.
                    sleep(delay);
                }
                catch (InterruptedException e)
                {
                    onBackgroundThreadExit();
                    return;
                }

                List<Integer> daysToDownload = new ArrayList<Integer>();

                // 1st: try the cached data, collect the days that still need downloading
                for (int i = 0; i < daysToCheck.size(); i++)
                {
                    int shift = daysToCheck.get(i);

                    String startDate = TimeHelper.getChanelsDayStartTime(shift);
                    String stopDate = TimeHelper.getChanelsDayStopTime(shift);

                    List<Program> programs = ContentManager.getEpgServiceHash().GetEpg(channels, startDate, stopDate, true, shift, false);

                    // A result counts as served only when it is non-null and its size is not
                    // exactly one. Any other result puts the day on the download list, and no
                    // callback fires for that day yet.
                    if (programs != null && programs.size() != 1)
                    {
                        if (callback != null)
                        {
                            callback.onComplete(shift, programs);
                        }
                    } else
                    {
                        daysToDownload.add(shift);
                    }

                    // There is no pause after the last day. An interrupt during a pause ends this
                    // first pass early, and the check below decides whether downloading still goes
                    // ahead.
                    if (i < daysToCheck.size() - 1)
                    {
                        try
                        {
                            sleep(30000); // 30 sec
                        } catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }

                // Downloads are skipped when ContentManager reports this thread as interrupted;
                // onBackgroundThreadExit still runs, as it does on each return path of run.
                if (ContentManager.isThreadInterrupted(Thread.currentThread()))
                {
                    onBackgroundThreadExit();
                    return;
                }

                // 2nd: download the missing days from the service
                for (int i = 0; i < daysToDownload.size(); i++)
                {
                    int shift = daysToDownload.get(i);

                    String startDate = TimeHelper.getChanelsDayStartTime(shift);
                    String stopDate = TimeHelper.getChanelsDayStopTime(shift);

                    List<Program> programs = ContentManager.getEpgService().GetEpg(channels, startDate, stopDate, true, shift, forceDownload);

                    // Checked before storing, so a result fetched while the thread was being
                    // stopped is neither written nor reported.
                    if (ContentManager.isThreadInterrupted(Thread.currentThread()))
                    {
                        break;
                    }

                    // A null result leaves the day's stored rows untouched, but the callback below
                    // is still called with null.
                    if (programs != null)
                    {
                        getInstance().storeProgramsInHash(programs, channels, startDate, stopDate, shift);
                    }

                    if (callback != null)
                    {
                        callback.onComplete(shift, programs);
                    }

                    if (ContentManager.isThreadInterrupted(Thread.currentThread()))
                    {
                        break;
                    }

                    // Two minutes between downloads, and none after the last day.
                    if (i < daysToDownload.size() - 1)
                    {
                        try
                        {
                            sleep(120000); // 2 min
                        } catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }

                onBackgroundThreadExit();
            }
        };

        return thread;
    }

    /**
     * Must run on the background thread itself, because it hands Thread.currentThread() to
     * ContentManager.
     */
    private static void onBackgroundThreadExit()
    {
        ContentManager.onThreadExit(Thread.currentThread());
        Log.d(TAG, "background thread stopped");
    }

    /**
     * Starts its own thread at once, unlike scheduleRequests. The service from getEpgServiceHash
     * is asked first. When it returns false or leaves the description empty, the one from
     * getEpgService is asked and the row's description columns are rewritten. The callback then
     * receives the same program object on the background thread.
     */
    public static void scheduleDescriptionRequests(final Program program, final IProgramsDetailsCallBack callback)
    {
        new Thread()
        {
            public void run()
            {
                boolean ret = ContentManager.getEpgServiceHash().GetEpg_Description(program);
                Log.d(TAG, "scheduleDescriptionRequests ret = " + ret + " NO description" + (program.getDescription().length() == 0));
                if (!ret || program.getDescription().length() == 0)
                {
                    ContentManager.getEpgService().GetEpg_Description(program);
                    getInstance().storeProgramInHash(program);
                }

                if (callback != null)
                {
                    callback.onDescriptionComplete(program);
                }
            }
        }.start();
    }

    /**
     * Updates only the two description columns of the row matching start date, id and channel id.
     * Any exception is logged and swallowed, so callers cannot tell whether a row changed.
     */
    protected static void storeProgramInHash(Program program)
    {
        try
        {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();

            String where = "startDate = ? and id = ? and channelId = ?";
            String[] whereArgs = new String[]{String.valueOf(program.getStartDate()), String.valueOf(program.getId()), String.valueOf(program.getChannelId())};

            ContentValues values = new ContentValues();
            values.put("shortDescription", program
                    .getShortDescriptionRaw());
            values.put("longDescription", program
                    .getLongDescriptionRaw());
            dbHelper.update("program", values, where, whereArgs);
        } catch (Exception e)
        {
            Log.e(TAG, "Failed to update program: " + program.getTitle(), e);
        }
    }

    /**
     * Replaces a day's programs in one transaction: delete rows starting inside the window, then
     * insert the new list.
     */
    protected void storeProgramsInHash(List<fennerel.spelain.se.model.Program> ret, List<Channel> channels, String startDateStr, String stopDateStr, int shift)
    {
        // Nothing is written when exactly one channel was requested.
        if (channels.size() != 1)
        {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null)
            {
                // The delete and the inserts share one transaction. If any step throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back the delete
                // too, so the day's old rows survive.
                db.beginTransaction();
                try
                {
                    // The day's window takes a program starting exactly at startDateStr, so it is
                    // deleted and inserted once again, not duplicated.
                    String where = String.format("datetime(startDate) >= datetime('%s') and datetime(startDate) < datetime('%s')", startDateStr, stopDateStr);
                    if (channels.size() == 1)
                    {
                        where += " and id = " + channels.get(0).getId();
                    }

                    db.delete("program", where, null);

                    // Each row records the shift it was downloaded for; an empty list leaves the
                    // window empty after the delete.
                    for (Program program : ret)
                    {
                        ContentValues values = new ContentValues();
                        values.put("id", program.getId());
                        values.put("title", program.getTitle());
                        values.put("startDate", program.getStartDate());
                        values.put("stopDate", program.getStopDate());
                        values.put("categoryId", program.getCategoryId());
                        values.put("channelId", program.getChannelId());
                        values.put("shift", shift);

                        Log.v(TAG, "INSERTING -- " + program.getTitle() + ": channel " + program.getChannelId() + ", " + program.getStartDate() + " - " + program.getStopDate());
                        dbHelper.insert(db, "program", values);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    if (db != null)
                    {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. Removes every program row that starts before the channel-day
     * start four days back, which is 05:49 Stockholm time four channel days before the current
     * one. Errors are only logged.
     */
    public static void scheduleDeletePreviousDays()
    {
        try
        {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            String startDateStr = TimeHelper.getChanelsDayStartTime(-4);
            String where = String.format("datetime(startDate) < datetime('%s')", startDateStr);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("program", where, null);
        } catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

}
