/*
 * Builds a PUT on the account's groups path whose body wraps a caller-built operations fragment,
 * taken from param_oper_map, in a groups-operations-request root element.
 */
package com.torsavio.android.wsgTasks.wsgGroupFavoriteTask;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerGroupsOperationTask extends WsgServerAbstractTask
{
  public WsgServerGroupsOperationTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params)
  {
    super(wsgService, wsgServerManager, params);
  }

  public final void addHeaders()
  {
    // The fragment is inserted as is; a null value appends the text null between the root tags.
    String param_map = (String)getParam("param_oper_map");
    this.requestBody.append("<f1:groups-operations-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 GroupsOperationRequest.xsd\" ");
    this.requestBody.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ");
    this.requestBody.append(param_map);
    this.requestBody.append("</f1:groups-operations-request> ");
  }

  public final void buildRequest()
  {
    prepareRequest("PUT", "/wsg/public/nab/v1/" + this.accountName + "/ab/groups");
  }
}
