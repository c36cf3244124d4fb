package com.bridato.syncdrive.android.model.configuration.storage;

import android.net.Uri;

import com.bridato.syncdrive.android.model.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.inject.Inject;

/**
 * Base for the vendor-specific storage solutions; it supplies reflection helpers that log and
 * swallow lookup failures instead of throwing.
 */
public class HandsetStorage {

    protected final Log log;

    @Inject
    protected HandsetStorage(Log log) {
        this.log = log;
    }

    /**
     * Returns whether or not the particular flavour of special storage is available.
     *
     * @return whether or not the particular flavour of special storage is available.
     */
    protected boolean isAvailable() {
        // The base type reports no special storage, so a subclass that does not override this is
        // never chosen by the handler.
        return false;
    }
    
    /**
     * Finds the given method using reflection.
     *
     * @param objClass where to find the specified method. If null, null is returned.
     *
     * @param methodName the name of the method to be found, must not be null.
     *
     * @param param is a list of the parameter classes of the method.
     *
     * @return the Method object if objClass contains such a method, null if otherwise.
     */
    protected final Method findMethod(Class<?> objClass, String methodName, Class<?>[] param){

        // Stays null when objClass is null or the lookup throws, so callers test the result for
        // null rather than catching.
        Method m = null;
        if (objClass != null){
            try {
                // getMethod only finds public methods, including inherited ones; a non-public
                // method with this name is reported as not found.
                m = objClass.getMethod(methodName, param);
            } catch (SecurityException e) {
                log.debug("configuration.storage.HandsetStorage", "SecurityException");
            } catch (NoSuchMethodException e) {
                log.debug("configuration.storage.HandsetStorage", "NoSuchMethodException");
            }
            if (m != null) {
                log.debug("configuration.storage.HandsetStorage", "%s found", methodName);
            } else {
                log.debug("configuration.storage.HandsetStorage", "%s NOT found", methodName);
            }
        } else {
            log.debug("configuration.storage.HandsetStorage", "objClass is null!");
        }
        return m;
    }    
    
    /**
     * Gets the content Uri using reflection by resolving the field with the given name.
     * 
     * @param objClass the class containing the field named accordingly to the given field name.
     * @param field The name of the field containing the content Uri.
     * 
     * @return The content Uri corresponding to the field with the given name (if exists), null 
     *         on errors.
     */
    public final Uri getContentUri(Class<?> objClass, String field) {
        log.debug("configuration.storage.HandsetStorage", "getContentUri fieldName = %s", field);
        Uri result = null;
        try {
            // getDeclaredField only sees fields declared on objClass itself, not inherited ones. A
            // null objClass is not guarded here and throws NullPointerException, which none of the
            // catches below handle.
            Field f = objClass.getDeclaredField(field);
            if (f != null) {
                // The class object is passed as the receiver, so this only works for static
                // fields; a field holding something other than a Uri ends in the
                // ClassCastException branch and null.
                result = (Uri) f.get(objClass);
            }            
        } catch (SecurityException e) {
            log.debug("configuration.storage.HandsetStorage", "SecurityException");
        } catch (NoSuchFieldException e) {
            log.debug("configuration.storage.HandsetStorage", "NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            log.debug("configuration.storage.HandsetStorage", "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            log.debug("configuration.storage.HandsetStorage", "IllegalAccessException");
        } catch (ClassCastException e) {
            log.debug("configuration.storage.HandsetStorage", "ClassCastException");
        }
        log.debug("configuration.storage.HandsetStorage", "getContentUri result = %s", result);
        return result;
    }
}
