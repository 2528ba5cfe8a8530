/*
 * Java handles for native script VMs, each identified by the integer id returned by
 * nativeScriptVMCreate. The constructor creates the native VM and, when the id is positive,
 * registers the handle in the static map g_mapScript. Destroy releases the native VM and removes
 * the map entry. DoFile, DoBuffer and SendMessage call native code only when the id is positive;
 * otherwise they return -1, -1 and null. ClearVM destroys every registered handle.
 */
package com.pelronix.embedded;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PxEmbdScriptVM {
    /**
     * Registry of live VMs keyed by id, shared by all instances and read through GetVMById.
     */
    private static Map<Integer, PxEmbdScriptVM> g_mapScript = new HashMap<Integer, PxEmbdScriptVM>();

    public static PxEmbdScriptVM GetVMById(int nId)
    {
        return g_mapScript.get(nId);
    }

    /**
     * An id that is already present keeps its first handle; the new one is logged and not stored.
     */
    private static boolean PutScript(PxEmbdScriptVM value)
    {
        PxEmbdScriptVM old = GetVMById(value.VMId());
        if ( old == null )
        {
            g_mapScript.put(value.VMId(), value);
            return true;
        }
        PxLog.Error ("PutScript error id exist:---> " + value.VMId());
        return false;
    }
    /**
     * Returns true only when an entry for nId was present and removed.
     */
    private static boolean RemoveScript(int nId)
    {
        PxEmbdScriptVM value = g_mapScript.remove(nId);
        if ( value != null )
        {
            return true;
        }
        return false;
    }

    /**
     * Each pass destroys the first remaining entry; Destroy removes it from the map, so the map
     * shrinks by one per pass. The 10000-pass cap ends the loop if entries stop being removed, and
     * clear() then drops any that are left without destroying them.
     */
    public static void ClearVM() {
        int nCount = 10000;
        try {
            while (g_mapScript.size() > 0 && nCount > 0) {
                nCount--;
                // A fresh iterator is taken each pass because Destroy changes the map, which would
                // invalidate an iterator held from an earlier pass.
                Iterator<Map.Entry<Integer, PxEmbdScriptVM>> it = g_mapScript.entrySet().iterator();
                if (it.hasNext()) {
                    PxEmbdScriptVM v = it.next().getValue();
                    v.Destroy();
                }
            }
            if ( nCount <= 0 )
            {
                PxLog.Error("ClearVM nCount error:---> " + nCount );
            }
            g_mapScript.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public PxEmbdScriptVM(PxEbdScriptVMListener pxEbdScriptVMListener)
    {
        // If the native create returns 0 or less, the handle is never registered and every later
        // call here returns -1 or null.
        mVMId = 0;
        this.mPxEbdScriptVMListener = pxEbdScriptVMListener;
        mVMId = PxEbdNative.nativeScriptVMCreate();
        if ( mVMId > 0 )
        {
            PutScript(this);
        }
    }

    public int DoFile(String path)
    {
        int ret = -1;
        if ( mVMId > 0 )
        {
            ret = PxEbdNative.nativeScriptVMDoFile(mVMId, path);
        }
        else
        {
            PxLog.Error("PxEmbdScriptVM SendMessage error not load!!!!!");
        }
        return ret;
    }

    public int DoBuffer(byte[] buffer)
    {
        int ret = -1;
        if ( mVMId > 0 )
        {
            ret = PxEbdNative.nativeScriptVMDoBuffer(mVMId, buffer);
        }
        else
        {
            PxLog.Error("PxEmbdScriptVM SendMessage error not load!!!!!");
        }
        return ret;
    }

    /**
     * Returns null when no native VM exists; otherwise the native reply is returned, with the
     * timeout passed through unchanged.
     */
    public String SendMessage(String message, int nTimeoutMillisecond)
    {
        String recv = null;
        if ( mVMId > 0 )
        {
            recv = PxEbdNative.nativeScriptVMSendMessage(mVMId, message, nTimeoutMillisecond);
        }
        return recv;
    }

    /**
     * Returns the native destroy result, or -1 without a native call when the id is not positive.
     */
    public int Destroy()
    {
        int ret = -1;
        if ( mVMId > 0 )
        {
            ret = PxEbdNative.nativeScriptVMDestroy(mVMId);
            RemoveScript(mVMId);
        }
        else
        {
            PxLog.Error("PxEmbdScriptVM Destroy error not load!!!!!");
        }
        return ret;
    }

    public PxEbdScriptVMListener GetListener()
    {
        return mPxEbdScriptVMListener;
    }

    public int VMId()
    {
        return mVMId;
    }

    private int mVMId=0;
    private PxEbdScriptVMListener mPxEbdScriptVMListener;
}
