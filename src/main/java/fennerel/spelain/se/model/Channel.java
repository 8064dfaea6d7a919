package fennerel.spelain.se.model;

import com.pelrero.channeliconprovider.IChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import fennerel.spelain.se.soap.BackgroundManager;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.IBackgroundManagerCallBack;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.util.Log;

/**
 * Represents channel including of programs
 */
public class Channel extends Parsable implements IChannel {
    private static String TAG = "fennerel.spelain.se.model.Channel";
    private long id;
    private String name;
    private int sortOrder;
    private ArrayList<Program> programs = null;
    private boolean favorite = false;
    private boolean checked = false;
    private boolean allowReadFromMemory = false;
    private String allowReadFromMemoryDateStop;
    private int currentDay = -1;
    private String currentDayStartTime;
    private int currentProgramIndex;
    private int nextProgramIndex;

    /**
     * Constructor
     */
    public Channel() {
        init();
    }

    /**
     * Constructor
     *
     * @param id
     */
    public Channel(long id) {
        init();
        this.id = id;
    }

    /**
     * Set allowReadFromMemory for current channel.
     *
     * @param allowReadFromMemory
     */
    public void setAllowReadFromMemory(boolean allowReadFromMemory, String stopDate) {
        // Flag and stop date are changed together under the channel lock.
        synchronized (this) {
            this.allowReadFromMemory = allowReadFromMemory;
            allowReadFromMemoryDateStop = stopDate;
        }
    }

    /**
     * Returns allowReadFromMemory for current channel.
     */
    public boolean isAllowReadFromMemory() {
        synchronized (this) {
            if (allowReadFromMemory && allowReadFromMemoryDateStop != null) {
                String currDateTime = TimeHelper.getCurrentPlusTime(0);
                // Date strings are compared as text, so they must share one sortable format; once
                // the stop date has passed, memory reads are turned off for good.
                if (allowReadFromMemoryDateStop.compareTo(currDateTime) < 0) {
                    allowReadFromMemory = false;
                }
            }
        }
        return allowReadFromMemory;
    }

    /**
     * Sets the current day and resets the program indexes.
     *
     * @param day
     */
    public void setCurrentDay(int day) {
        currentDay = day;
        // Day -1 uses day 0's start time while still recording -1 as the current day.
        if (day >= 0) {
            currentDayStartTime = TimeHelper.getChanelsDayStartTime(day);
        } else if (day == -1)
        {
            currentDayStartTime = TimeHelper.getChanelsDayStartTime(0);
        }
        // Cached indexes belong to the previous day's list, so they are cleared.
        currentProgramIndex = -1;
        nextProgramIndex = -1;
    }

    private void init() {
        id = 0;
        currentProgramIndex = -1;
        nextProgramIndex = -1;
        name = "";
        sortOrder = 0;
    }


    public int getCurrentProgramIndex() {
        return currentProgramIndex;
    }

    public int getNextProgramIndex() {
        return nextProgramIndex;
    }

    /*
     * (non-Javadoc)
     * @see com.pelrero.channeliconprovider.IChannel#getId()
     */
    @Override
    public long getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * @see com.pelrero.channeliconprovider.IChannel#setId(long)
     */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Retrieves channel name
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Sets channel name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /*
     * (non-Javadoc)
     * @see com.pelrero.channeliconprovider.IChannel#getSortOrder()
     */
    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    /*
     * (non-Javadoc)
     * @see com.pelrero.channeliconprovider.IChannel#setSortOrder(int)
     */
    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Retrieves forbidden channels.
     *
     * @return List<Channel>
     */
    public static ArrayList<Channel> getForbidden() {
        ArrayList<Channel> forbidden = new ArrayList<Channel>();
        // Channels with these ids are removed from every parsed list; contains works through
        // equals, which compares ids only.
        forbidden.add(new Channel(777L));
        forbidden.add(new Channel(780L));
        forbidden.add(new Channel(781L));
        forbidden.add(new Channel(782L));
        forbidden.add(new Channel(783L));
        forbidden.add(new Channel(784L));
        return forbidden;
    }

    /**
     * Creates a list of channel from SoapObject
     *
     * @param channelsArray SoapObject
     * @return List<Channel>
     */
    public static ArrayList<Channel> getChannels(SoapObject channelsArray) {
        ArrayList<Channel> ret = new ArrayList<Channel>();
        ArrayList<Channel> forbiddenChannels = getForbidden();
        int propertyCount = channelsArray.getPropertyCount();

        for (int i = 0; i < propertyCount; i++) {
            SoapObject pi = (SoapObject) channelsArray.getProperty(i);

            String id = Channel.getProperty(pi, "id");
            String name = Channel.getProperty(pi, "name");
            String sortOrder = Channel.getProperty(pi, "sortOrder");

            try {
                Channel channel = new Channel();
                channel.setId(Long.parseLong(id));
                channel.setName(name.toString());
                channel.setSortOrder(Integer.parseInt(sortOrder));
                if (!forbiddenChannels.contains(channel)) {
                    ret.add(channel);
                } else {
                    Log.v(TAG, "Will not add channel: " + channel.getId());
                }
            } catch (Exception e) {
                continue;
            }
        }
        return ret;
    }


    public void getPrograms(int day, final IBackgroundManagerCallBack listener) {
        getPrograms(day, false, true, listener);
    }

    /**
     * Get channel's programs by day from memory or by a background request.
     *
     * @param day            Integer
     * @param fromCache      boolean
     * @param doRequest      boolean
     * @param pCallBackClass IBackgroundManagerCallBack
     * @return Thread - if new thread has been created.
     */
    public Thread getPrograms(int day, boolean fromCache, boolean doRequest,
                              final IBackgroundManagerCallBack pCallBackClass) {
        Thread thr = null;
        if (pCallBackClass == null) {
            return thr;
        }

        String currDateTime = TimeHelper.getChanelsDayStartTime(day);
        // Programs already loaded for this day and its start time are returned at once, and memory
        // reading is switched off.
        if (isProgramsAvailable(day, currDateTime)) {
            ContentManager.sortPrograms(programs);
            setAllowReadFromMemory(false, null);
            pCallBackClass.onComplete(day, programs);
            return thr;
        }

        // Cached programs are only served when no specific day is loaded, the caller allows it and
        // the memory window has not expired.
        if ((programs != null) && (currentDay == -1) && fromCache && isAllowReadFromMemory()) {
            ContentManager.sortPrograms(programs);
            pCallBackClass.onComplete(day, programs);
            return thr;
        }

        if (doRequest) {
            ArrayList<Integer> offsets = new ArrayList<Integer>();
            offsets.add(day);
            ArrayList<Channel> channels = new ArrayList<Channel>();
            channels.add(this);

            IBackgroundManagerCallBack callBackClass = new IBackgroundManagerCallBack() {

                @Override
                public void onComplete(int param, final List<Program> data) {

                    // A fresh list is built so duplicates dropped by addProgram are judged against
                    // the new data only; the earlier list stays whole for whoever holds it.
                    if (data != null) {
                        programs = new ArrayList<Program>();
                        for (final Program program : data) {
                            program.set1234Day(param);
                        }

                        ContentManager.sortPrograms(data);
                        for (int i = 0; i < data.size(); i++) {
                            // Sorting before adding lets addProgram catch neighbouring duplicates
                            // with the same start time.
                            addProgram(data.get(i));
                        }
                        setCurrentDay(param);

                        if (param == 0) {
                            boolean bCalc;
                            int nCurr;

                            bCalc = true;
                            String currDateTime = TimeHelper.getCurrentPlusTime(0);
                            // The index is recalculated only when the cached next program has
                            // already started.
                            if (getMemoryProgramms() != null) {
                                nCurr = getNextProgramIndex();
                                if ((nCurr != -1) && nCurr < getMemoryProgramms().size()) {
                                    Program prog = getMemoryProgramms().get(nCurr);
                                    if (currDateTime.compareTo(prog.getStartDate()) <= 0) {
                                        bCalc = false;
                                    }
                                }
                            }
                            if (bCalc) {
                                String currDateTimeStop = TimeHelper.getChanelsDayStopTime(0);
                                calculateCurrentProgramIndex(currDateTime, currDateTimeStop);
                            }
                        }
                    } else if (Channel.this.currentDay != param) {
                        pCallBackClass.onComplete(param, null);
                        return;
                    }

                    ContentManager.sortPrograms(programs);
                    pCallBackClass.onComplete(param, programs);
                }
            };

            // Returns the thread only after it has been started; null means no request was made.
            thr = BackgroundManager.scheduleRequests(channels, offsets, false, callBackClass, 0L);
            thr.start();
        }

        return thr;
    }

    /**
     * Check if data is available for current channel (setCurrentDay must have been called in the
     * first place)
     *
     * @param param         Data day
     * @param startDateTime Data day starting date
     * @return
     */
    public boolean isProgramsAvailable(int param, String startDateTime) {
        if ((currentDay != param) || (currentDayStartTime == null)
                || (!currentDayStartTime.equals(startDateTime)) || (programs == null)) {
            return false;
        }

        return true;
    }

    /**
     * Check equality to other channel object using channel id.
     */
    @Override
    public boolean equals(Object o) {
        // Equality and hashCode depend on the id alone, so two channels with the same id are
        // treated as one.
        if ((o instanceof Channel) && (((Channel) o).id == id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hash code based on the channel id, consistent with equals.
     */
    @Override
    public int hashCode() {
        return new Long(id).hashCode();
    }

    /**
     * Find the index of the first program starting at or after the given time.
     *
     * @param currDateTime Current time
     * @return
     */
    public int calculateProgramIndex(String currDateTime, String currDateTimeStop) {

        int nFoundNext = -1;

        // Assumes programs is not null and sorted by start; returns -1 when every program has
        // already started.
        for (int nCurr = 0; nCurr < programs.size(); nCurr++) {
            Program prog = programs.get(nCurr);
            if (currDateTime.compareTo(prog.getStartDate()) <= 0) {
                nFoundNext = nCurr;
                break;
            }
        }
        return nFoundNext;
    }

    /**
     * Calculate the next and current program indexes and mark earlier programs as past.
     *
     * @param currDateTime Current time
     * @return
     */
    public int calculateCurrentProgramIndex(String currDateTime, String currDateTimeStop) {
        Program prog;
        Date startDate;

        int nFoundNext = -1;
        int nFoundCurrent = -1;
        if (programs != null) {

            // The cached next index is reused while that program still lies in the future, saving
            // a full scan.
            if ((nextProgramIndex >= 0) && (nextProgramIndex < programs.size())) {
                prog = programs.get(nextProgramIndex);
                if (currDateTime.compareTo(prog.getStartDate()) <= 0) {
                    nFoundNext = nextProgramIndex;
                }
            }

            if (nFoundNext == -1) {

                for (int nCurr = 0; nCurr < programs.size(); nCurr++) {
                    prog = programs.get(nCurr);
                    if (currDateTime.compareTo(prog.getStartDate()) <= 0) {
                        nFoundNext = nCurr;
                        break;
                    }

                    // Every program that started before now is marked past; the last of them is
                    // the candidate current program.
                    nFoundCurrent = nCurr;
                    prog.setPast(true);
                }
            } else {
                for (int nCurr = 0; nCurr < nFoundNext; nCurr++) {
                    prog = programs.get(nCurr);
                    prog.setPast(true);
                }
                nFoundCurrent = (nFoundNext - 1);
            }
        }

        nextProgramIndex = nFoundNext;
        currentProgramIndex = -1;

        if (nFoundCurrent != -1) {
            prog = programs.get(nFoundCurrent);
            if (prog != null) {
                TimeHelper.DateTime day0DatTm = new TimeHelper.DateTime();
                startDate = TimeHelper.formatDateTimeFromServer2Local(prog.getStartDate());
                // The candidate is current only while now is before its start plus its duration in
                // seconds, for example a 20:00 start with 3600 seconds ends at 21:00.
                day0DatTm.setDate(startDate, prog.getDuration(), Calendar.SECOND);
                Date stopDate = day0DatTm.date();
                String currentStopDate = TimeHelper.formatDateTimeFromLocal2Server(stopDate);
                if (currDateTime.compareTo(currentStopDate) <= 0) {
                    currentProgramIndex = nFoundCurrent;
                    prog.setPast(false);
                }
            }
        }
        return currentProgramIndex;
    }

    /**
     * Put a list of programs to a channel.
     *
     * @param channelsProgram - list of programs
     */
    public void setPrograms(ArrayList<Program> channelsProgram) {
        programs = channelsProgram;
    }

    /**
     * Returns the program list held in memory.
     */
    public ArrayList<Program> getMemoryProgramms() {
        return programs;
    }

    /**
     * Add a program to a channel.
     *
     * @param program - program to add.
     */
    public void addProgram(Program program) {
        // Nothing is added before a list exists, and a program starting at the same time as the
        // last one is dropped.
        if (programs != null) {
            boolean bError = false;
            if (programs.size() > 0) {
                Program progPrev = programs.get(programs.size() - 1);
                if (progPrev.getStartDate().equals(program.getStartDate())) {
                    bError = true;
                }
            }
            if (!bError) {
                programs.add(program);
            }
        }
    }

    /**
     * Sets the programs date.
     *
     * @param day - String
     */
    public void setStartDateTime(String day) {
        currentDayStartTime = day;
    }

    /**
     * Retrieves the current loaded programs day.
     */
    public String getCurrentDayStartTime() {
        return currentDayStartTime;
    }

    /**
     * Whether if channel is mark as favourite
     *
     * @return boolean - boolean
     */
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Sets favourite flag for this channel.
     *
     * @param favorite - boolean
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Check to see if checked
     *
     * @return boolean - boolean
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets this channel to checked
     *
     * @param checked - boolean
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
