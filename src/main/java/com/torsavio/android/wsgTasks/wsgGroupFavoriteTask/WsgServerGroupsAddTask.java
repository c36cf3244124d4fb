/*
 * Builds a POST that creates groups and links contacts to them. addHeaders walks a map from group
 * name to a list of contact ids and writes one group element per entry, holding one contact
 * element per id, inside a groups-add-request root in requestBody. buildRequest points the request
 * at the account's groups path.
 */
package com.torsavio.android.wsgTasks.wsgGroupFavoriteTask;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WsgServerGroupsAddTask extends WsgServerAbstractTask
{
  public WsgServerGroupsAddTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params)
  {
    super(wsgService, wsgServerManager, params);
  }

  public final void addHeaders()
  {
    // A null map makes entrySet throw NullPointerException; groups come out in HashMap iteration
    // order, not insertion order.
    HashMap createNewGroupMap = (HashMap)getParam("param_group_contact_association");
    StringBuilder req = new StringBuilder();
    Iterator groupIterator = createNewGroupMap.entrySet().iterator();
    while (groupIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)groupIterator.next();
      String groupName = (String)entry.getKey();
      List groupContacts = (List)entry.getValue();
      // Each group is typed mobile; e.g. entry Work mapped to [7, 9] yields a group named Work
      // with contact ids 7 and 9.
      req.append("<f1:group" + " type=\"" + "mobile");
      req.append("\"" + " name").append("=\"" + groupName + "\">");
      // A null contact list still yields an empty group element.
      if (groupContacts != null)
      {
        Iterator contactIterator = groupContacts.iterator();
        while (contactIterator.hasNext())
        {
          String contactId = (String)contactIterator.next();
          req.append("<f1:contact id=\"" + contactId + "\"/>");
        }
      }
      req.append("</f1:group> ");
    }

    // Groups are gathered in req first so they can be placed between the root's opening and
    // closing tags.
    this.requestBody.append("<f1:groups-add-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 GroupsAddRequest.xsd\" ");
    this.requestBody.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ");
    this.requestBody.append(req);
    this.requestBody.append("</f1:groups-add-request> ");
  }

  public final void buildRequest()
  {
    prepareRequest("POST", "/wsg/public/nab/v1/" + this.accountName + "/ab/groups");
  }
}
