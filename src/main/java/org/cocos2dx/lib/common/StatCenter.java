/*
 * Records the outcome of asynchronous tasks by task id in one process-wide map, and every access
 * locks on that map. A caller usually gets an id from genTaskId, marks it running with pending,
 * and later sets the outcome with setOK or setFail. A poller reads the outcome back with getStat,
 * which can also drop the entry. addOK and addFail store an outcome for an id that was never
 * marked pending. A running entry with a positive deadline is reported as expired and removed once
 * that deadline has passed.
 */
package org.cocos2dx.lib.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatCenter
{
    private static final String TAG = StatCenter.class.getSimpleName();
    public static final String OK = "";
    public static final String FAIL = "FAIL";
    public static final String RUNNING = "RUNNING";
    public static final String EXPIRED = "EXPIRED";
    public static final String NOTFOUND = "NOTFOUND";

    private class Stat
    {
        public String result;
        public long expireAt;
        public Stat(String result, long expireAt){
            this.result = result;
            this.expireAt = expireAt;
        }
        public boolean expired() {
            // A non-positive expireAt means no deadline, so entries stored by addStat (-1) never
            // expire.
            return expireAt > 0 && expireAt < System.currentTimeMillis();
        }
        public boolean running() {
            return RUNNING.equals(result);
        }
    }

    Map<String, Stat> mStatMap;
    private StatCenter()
    {
        mStatMap = new HashMap<String, Stat>();
    }

    /**
     * Each attempt appends the current millisecond time to the postfix, for example "dl" at 123
     * gives "dl123". The loop retries up to ten times while that id is in the map. If every
     * attempt collides, the last candidate is returned anyway. The id is not stored here; it is
     * only claimed when pending or addStat puts it in the map.
     */
    public String genTaskId(String postfix)
    {
        String ret = postfix;
        synchronized (mStatMap) {
            for (int i = 0; i < 10; ++i) {
                ret = String.format("%s%d", postfix, System.currentTimeMillis());
                if (!mStatMap.containsKey(ret)) {
                    break;
                }
            }
        }
        return ret;
    }

    public void pending(String taskid, long expireAt)
    {
        synchronized (mStatMap) {
            // Replaces any earlier entry under the same id, whatever its state.
            mStatMap.put(taskid, new Stat(RUNNING, expireAt));
            Log.d(TAG, "GMDEV: pending taskid " + taskid + " expireAt " + String.valueOf(expireAt));
        }
    }

    private void updateStat(String taskid, String stat)
    {
        synchronized (mStatMap) {
            Stat s = mStatMap.get(taskid);
            // Unknown ids are ignored, so setOK or setFail only have an effect after pending or
            // add has created the entry.
            if (s != null) {
                s.result = stat;
            }
        }
    }

    private void addStat(String taskid, String stat)
    {
        synchronized (mStatMap) {
            // Overwrites any existing entry, including one still running.
            mStatMap.put(taskid, new Stat(stat, -1));
        }
    }

    public void setOK(String taskid)
    {
        updateStat(taskid, OK);
    }

    public void setFail(String taskid)
    {
        updateStat(taskid, FAIL);
    }

    public void addOK(String taskid)
    {
        addStat(taskid, OK);
    }

    public void addFail(String taskid)
    {
        addStat(taskid, FAIL);
    }

    /**
     * A running entry yields RUNNING, or yields EXPIRED and is removed once past its deadline,
     * whatever removeIfFound says. A finished entry yields its stored result and is removed only
     * when removeIfFound is true. A missing id yields NOTFOUND.
     */
    public String getStat(String taskid, boolean removeIfFound)
    {
        String ret = NOTFOUND;
        synchronized (mStatMap) {
            Stat stat = mStatMap.get(taskid);
            if (stat != null) {
                if (stat.running()) {
                    if (stat.expired()) {
                        mStatMap.remove(taskid);
                        ret = EXPIRED;
                    } else {
                        ret = RUNNING;
                    }
                } else {
                    ret = stat.result;
                    if (removeIfFound) {
                        mStatMap.remove(taskid);
                    }

                    Log.d(TAG, "" + taskid + " found " + stat);
                }
            } else {
                Log.d(TAG, "" + taskid + " not found");
            }
        }
        return ret;
    }

    /**
     * Volatile plus the second null check under the class lock create exactly one instance, and
     * other threads see it fully constructed.
     */
    volatile static StatCenter sInst = null;
    public static StatCenter getInstance()
    {
        if ( sInst == null ) {
            synchronized ( StatCenter.class ) {
                if ( sInst == null ) {
                    sInst = new StatCenter();
                }
            }
        }
        return sInst;
    }
}
