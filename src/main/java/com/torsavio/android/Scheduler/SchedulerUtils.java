/*
 * Converts between sync type names and an int bit mask: contacts 1, calendar 2, tasks 4, notes 8,
 * sms 0x40, groups 0x80. toSyncFlags ORs together the bit for each name, toSyncTypeNames lists the
 * names of the set bits in that fixed order, and hasAllFlags tests whether one mask is a subset of
 * another.
 */
package com.torsavio.android.Scheduler;

import com.torsavio.android.exceptions.SyncplatformServiceException;

import java.util.Vector;

public final class SchedulerUtils {
  /**
   * A null array yields 0, and repeated names are harmless because OR is idempotent; for example
   * {"sms","contacts"} gives 0x41, while any unknown or null name throws
   * SyncplatformServiceException with code 4.
   */
  public static int toSyncFlags(String[] types)
      throws SyncplatformServiceException {
    int retval = 0;

    if (types != null) {

      for (String type : types) {
        if ("contacts".equals(type)) {
          retval |= 1;
        } else if ("calendar".equals(type)) {
          retval |= 2;
        } else if ("tasks".equals(type)) {
          retval |= 4;
        } else if ("notes".equals(type)) {
          retval |= 8;
        } else if ("sms".equals(type)) {
          retval |= 0x40;
        } else if ("groups".equals(type)) {
          retval |= 0x80;
        } else
          throw new SyncplatformServiceException(4);
      }
    }
    return retval;
  }

  /**
   * Bits outside the six known ones are ignored, so 0x143 gives contacts, calendar and sms, and 0
   * gives an empty array.
   */
  public static String[] toSyncTypeNames(int syncFlags) {
    Vector<String> typeNames = new Vector<String>();

    if ((syncFlags & 1) > 0)
      typeNames.addElement("contacts");

    if ((syncFlags & 2) > 0)
      typeNames.addElement("calendar");

    if ((syncFlags & 4) > 0)
      typeNames.addElement("tasks");

    if ((syncFlags & 8) > 0)
      typeNames.addElement("notes");

    if ((syncFlags & 0x40) > 0)
      typeNames.addElement("sms");

    if ((syncFlags & 0x80) > 0)
      typeNames.addElement("groups");

    String[] retval = new String[typeNames.size()];

    typeNames.copyInto(retval);
    return retval;
  }

  // true when every bit set in flags is also set in mask
  public static boolean hasAllFlags(int flags, int mask) {
    // Example: flags 0x41 with mask 0x43 gives true, while flags 0x04 leaves bit 0x04 in ~mask &
    // flags and gives false.
    return (~mask & flags) == 0;
  }
}
