/*
 * Builds a PUT that modifies contacts on the server. addHeaders writes a contacts-operations root
 * holding one MODIFY block with override set to true. Inside it goes one contact element per
 * Contact in param_contacts_list, carrying that contact's version and server id. buildRequest
 * points the request at the account's contacts path.
 */
package com.torsavio.android.wsgTasks.wsgGroupFavoriteTask;

import com.torsavio.android.utils.WSGCloudUtil;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;
import java.util.List;

public class WsgServerModifyContactTask extends WsgServerAbstractTask
{
  public WsgServerModifyContactTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params)
  {
    super(wsgService, wsgServerManager, params);
  }

  public final void addHeaders()
  {
    // The list is cast without checks, so a non-Contact element fails with ClassCastException
    // inside the loop; an empty list yields an empty MODIFY block.
    List contactList = (List)getParam("param_contacts_list");
    this.requestBody.append("<f1:contacts-operations xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 ContactsOperationsRequest.xsd\" ");
    this.requestBody.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ");
    this.requestBody.append("<f1:MODIFY ").append("override=\"true\">");
    for (Contact contact : (List<Contact>)contactList)
    {
      this.requestBody.append("<f1:contact version=\"" + contact.getVersion() + "\"" + " id").append("=\"" + contact.getWsgId() + "\" >\n");
      // Each WSGCloudUtil helper appends one group of the contact's fields to requestBody, in this
      // fixed order, between the contact's opening and closing tags.
      WSGCloudUtil.appendName(contact, this.requestBody);
      WSGCloudUtil.appendAddresses(contact, this.requestBody);
      WSGCloudUtil.appendTelephones(contact, this.requestBody);
      WSGCloudUtil.appendEmails(contact, this.requestBody);
      WSGCloudUtil.appendWebPages(contact, this.requestBody);
      WSGCloudUtil.appendOrganization(contact, this.requestBody);
      WSGCloudUtil.appendNote(contact, this.requestBody);
      WSGCloudUtil.appendBirthday(contact, this.requestBody);
      WSGCloudUtil.appendAnniversary(contact, this.requestBody);
      WSGCloudUtil.appendNickname(contact, this.requestBody);
      WSGCloudUtil.appendIms(contact, this.requestBody);
      WSGCloudUtil.appendRelationship(contact, this.requestBody);
      this.requestBody.append("</f1:contact> ");
    }
    this.requestBody.append("</f1:MODIFY>");
    this.requestBody.append("</f1:contacts-operations> ");
  }

  public final void buildRequest()
  {
    prepareRequest("PUT", "/wsg/public/nab/v1/" + this.accountName + "/ab/contacts");
  }
}
