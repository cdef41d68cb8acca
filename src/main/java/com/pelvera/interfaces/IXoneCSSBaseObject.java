/*
 * Declares an object that evaluates attributes for an item's property and takes background jobs
 * through addJob, with cleanWorkers as its other call. Its fields are interface constants shared
 * by every implementer.
 */
package com.pelvera.interfaces;

import com.pelvera.absclass.EvaluatedAttributes;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract interface IXoneCSSBaseObject {
    public static final int Mask = 0;

    /**
     * Interface fields are implicitly static and final, so these strings stay null and no
     * implementation can assign them. A same-named field in an implementing class only hides them.
     */
    public static final String PropName = null;
    public static final String PropType = null;
    public static final String PropFrame = null;

    public static final String AppName = null;
    public static final String ExecutionPath = null;

    public static final String lMargin = null;
    public static final String rMargin = null;
    public static final String tMargin = null;
    public static final String bMargin = null;


    @SuppressWarnings("unused")
    public static final ThreadPoolExecutor _threadPool = null;

    /**
     * This single static AtomicInteger is shared by all implementers and threads. Its increment
     * and compare-and-set operations are atomic without extra locking.
     */
    public static final AtomicInteger _count = new AtomicInteger(0);

    /**
     * Returns an array of evaluated attributes for one item, property and attribute, read with the
     * given attribute prefix.
     */
    public abstract EvaluatedAttributes[] updateAttribute(IXoneObject objItem, String sProp, String AttrName, String sPrefix) ;

    public abstract void addJob(Runnable runnable);

    public abstract void cleanWorkers();

}
