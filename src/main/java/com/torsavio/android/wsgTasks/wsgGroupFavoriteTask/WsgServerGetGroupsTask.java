/*
 * Issues a GET that lists every group in the account's address book, with no extra headers or
 * body.
 */
package com.torsavio.android.wsgTasks.wsgGroupFavoriteTask;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerGetGroupsTask extends WsgServerAbstractTask
{
  public WsgServerGetGroupsTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params)
  {
    super(wsgService, wsgServerManager, params);
  }

  /**
   * Adds nothing, since this GET carries no body.
   */
  public final void addHeaders()
  {
  }

  public final void buildRequest()
  {
    prepareRequest("GET", "/wsg/public/nab/v1/" + this.accountName + "/ab/groups?type=all");
  }
}
