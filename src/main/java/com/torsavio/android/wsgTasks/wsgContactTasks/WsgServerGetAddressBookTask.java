/*
 * Builds the GET request that fetches an address book, choosing a full listing or a paged change
 * set from values in the task's parameter table. addHeaders asks for gzip-encoded content on the
 * connection info returned by the manager, and buildRequest composes the path and hands it to
 * prepareRequest.
 */
package com.torsavio.android.wsgTasks.wsgContactTasks;

import android.text.TextUtils;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

public class WsgServerGetAddressBookTask extends WsgServerAbstractTask
implements Params
{
  public WsgServerGetAddressBookTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params)
  {
    super(wsgService, wsgServerManager, params);
  }

  /**
   * Sets both the content encoding and the Accept-Encoding header to gzip on the connection info
   * object returned by the manager's waitCycle.
   */
  public final void addHeaders()
  {
    WsgConnectionInfo getInfo = this.manager.waitCycle();
    getInfo.setContentEncoding("gzip");
    getInfo.headers.put( "Accept-Encoding" , "gzip");
  }

  public final void buildRequest()
  {
    String lastServerDate = (String)getParam("lastServerDate");
    String rangeBegin =(String)getParam("rangeBegin"); 
    String max = (String)getParam("maxnum"); 
    // If getParam yields null for this key, unboxing throws NullPointerException, so the flag must
    // be supplied.
    boolean nochanges =((Boolean)getParam("param_addressbook_nochanges")).booleanValue();
    String accName = (String)getParam("param_addressbook_account_name");

    StringBuilder req = null;
    // With nochanges set, the date and paging values are ignored and every entry of all types is
    // requested.
    if (nochanges)
    {
      req = new StringBuilder("/wsg/public/nab/v1/");
      req.append(this.accountName).append("/ab?changes=false&type=all");
    }
    else
    {
      // A non-empty date adds a from filter; e.g. date D, begin 0, max 50 gives
      // .../ab?changes=true&from=D&rangebegin=0&maxnum=50. A null begin or max is appended as the
      // text null.
      if ((lastServerDate != null) && (lastServerDate.length() > 0))
      {
        req = new StringBuilder("/wsg/public/nab/v1/");
        req.append(this.accountName);
        req.append("/ab?changes=true&from=" + lastServerDate);
        req.append("&rangebegin=" + rangeBegin);
        req.append("&maxnum=" + max);
        if (!TextUtils.isEmpty(accName))
          req.append("&type=" + accName);

        prepareRequest("GET", req.toString());
        return;
      }
      // Without a date, the same change query is sent with paging only, plus type when accName is
      // non-empty.
      req = new StringBuilder("/wsg/public/nab/v1/");
      req.append(this.accountName);
      req.append("/ab?changes=true" + "&rangebegin=" + rangeBegin + "&maxnum=" + max);
      if (!TextUtils.isEmpty(accName)) {
        req.append("&type=" + accName);
      }

    }

    prepareRequest("GET", req.toString());
  }
}
