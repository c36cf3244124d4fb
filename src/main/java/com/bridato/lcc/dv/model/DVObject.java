/*
 * Base of the dv model objects: it sets their kind namespace and describes the child-object
 * properties they share. putProperty matches a property name against a fixed list and fills in the
 * PropertyInfo name and model type, with flags 8 for every entry. Subclasses such as Attribute
 * handle their own names first and call this method for the rest.
 */
package com.bridato.lcc.dv.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

public class DVObject extends LCCObject {
  public DVObject () {
    super();
    // Subclass constructors run this first and then set the same kind again, along with their own
    // path.
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  @Override
  public void putProperty (String propertyName, PropertyInfo propertyInfo) {
    // Matching is case-sensitive and starts from the literal, so a null propertyName matches
    // nothing instead of throwing. Each branch sets only name, type and flags, and leaves label,
    // namespace and typeOverride as the caller or subclass left them.
    if ("userAuth".equals(propertyName)) {
      propertyInfo.name = "userAuth";
      propertyInfo.type = "com.bridato.lcc.dv.model.UserAuth";
      propertyInfo.flags = 8;
    } else if ("comment".equals(propertyName)) {
      propertyInfo.name = "comment";
      propertyInfo.type = "com.bridato.lcc.dv.model.Comment";
      propertyInfo.flags = 8;
    } else if ("comments".equals(propertyName)) {
      propertyInfo.name = "comments";
      propertyInfo.type = "com.bridato.lcc.dv.model.Comments";
      propertyInfo.flags = 8;
    } else if ("contents".equals(propertyName)) {
      propertyInfo.name = "contents";
      propertyInfo.type = "com.bridato.lcc.dv.model.Contents";
      propertyInfo.flags = 8;
    } else if ("content".equals(propertyName)) {
      propertyInfo.name = "content";
      propertyInfo.type = "com.bridato.lcc.dv.model.Content";
      propertyInfo.flags = 8;
    } else if ("file".equals(propertyName)) {
      propertyInfo.name = "file";
      propertyInfo.type = "com.bridato.lcc.dv.model.File";
      propertyInfo.flags = 8;
    } else if ("files".equals(propertyName)) {
      propertyInfo.name = "files";
      propertyInfo.type = "com.bridato.lcc.dv.model.Files";
      propertyInfo.flags = 8;
    } else if ("trashCan".equals(propertyName)) {
      propertyInfo.name = "trashCan";
      propertyInfo.type = "com.bridato.lcc.dv.model.TrashCan";
      propertyInfo.flags = 8;
    } else if ("nodeCollection".equals(propertyName)) {
      propertyInfo.name = "nodeCollection";
      propertyInfo.type = "com.bridato.lcc.dv.model.NodeCollection";
      propertyInfo.flags = 8;
    } else if ("contentChallengeResponses".equals(propertyName)) {
      propertyInfo.name = "contentChallengeResponses";
      propertyInfo.type = "com.bridato.lcc.dv.model.ContentChallengeResponses";
      propertyInfo.flags = 8;
    } else if ("folder".equals(propertyName)) {
      propertyInfo.name = "folder";
      propertyInfo.type = "com.bridato.lcc.dv.model.Folder";
      propertyInfo.flags = 8;
    } else if ("snapshots".equals(propertyName)) {
      propertyInfo.name = "snapshots";
      propertyInfo.type = "com.bridato.lcc.dv.model.Snapshots";
      propertyInfo.flags = 8;
    } else if ("snapshotDescription".equals(propertyName)) {
      propertyInfo.name = "snapshotDescription";
      propertyInfo.type = "com.bridato.lcc.dv.model.SnapshotDescription";
      propertyInfo.flags = 8;
    } else if ("snapshot".equals(propertyName)) {
      propertyInfo.name = "snapshot";
      propertyInfo.type = "com.bridato.lcc.dv.model.Snapshot";
      propertyInfo.flags = 8;
    } else if ("searchResults".equals(propertyName)) {
      propertyInfo.name = "searchResults";
      propertyInfo.type = "com.bridato.lcc.dv.model.SearchResults";
      propertyInfo.flags = 8;
    } else if ("summaryResults".equals(propertyName)) {
      propertyInfo.name = "summaryResults";
      propertyInfo.type = "com.bridato.lcc.dv.model.SummaryResults";
      propertyInfo.flags = 8;
    } else if ("summaryResult".equals(propertyName)) {
      propertyInfo.name = "summaryResult";
      propertyInfo.type = "com.bridato.lcc.dv.model.SummaryResult";
      propertyInfo.flags = 8;
    } else if ("repository".equals(propertyName)) {
      propertyInfo.name = "repository";
      propertyInfo.type = "com.bridato.lcc.dv.model.Repository";
      propertyInfo.flags = 8;
    } else if ("repositories".equals(propertyName)) {
      propertyInfo.name = "repositories";
      propertyInfo.type = "com.bridato.lcc.dv.model.Repositories";
      propertyInfo.flags = 8;
    } else if ("user".equals(propertyName)) {
      propertyInfo.name = "user";
      propertyInfo.type = "com.bridato.lcc.dv.model.User";
      propertyInfo.flags = 8;
    } else if ("users".equals(propertyName)) {
      propertyInfo.name = "users";
      propertyInfo.type = "com.bridato.lcc.dv.model.Users";
      propertyInfo.flags = 8;
    } else if ("versions".equals(propertyName)) {
      propertyInfo.name = "versions";
      propertyInfo.type = "com.bridato.lcc.dv.model.Versions";
      propertyInfo.flags = 8;
    } else if ("usage".equals(propertyName)) {
      propertyInfo.name = "usage";
      propertyInfo.type = "com.bridato.lcc.dv.model.Usage";
      propertyInfo.flags = 8;
    } else if ("usageReport".equals(propertyName)) {
      propertyInfo.name = "usageReport";
      propertyInfo.type = "com.bridato.lcc.dv.model.UsageReport";
      propertyInfo.flags = 8;
    } else if ("errors".equals(propertyName)) {
      propertyInfo.name = "errors";
      propertyInfo.type = "com.bridato.lcc.dv.model.Errors";
      propertyInfo.flags = 8;
    } else if ("job".equals(propertyName)) {
      propertyInfo.name = "job";
      propertyInfo.type = "com.bridato.lcc.dv.model.Job";
      propertyInfo.flags = 8;
    } else if ("commands".equals(propertyName)) {
      propertyInfo.name = "commands";
      propertyInfo.type = "com.bridato.lcc.dv.model.Commands";
      propertyInfo.flags = 8;
    } else if ("storeFile".equals(propertyName)) {
      propertyInfo.name = "storeFile";
      propertyInfo.type = "com.bridato.lcc.dv.model.StoreFile";
      propertyInfo.flags = 8;
    } else if ("storeFolder".equals(propertyName)) {
      propertyInfo.name = "storeFolder";
      propertyInfo.type = "com.bridato.lcc.dv.model.StoreFolder";
      propertyInfo.flags = 8;
    } else if ("delete".equals(propertyName)) {
      propertyInfo.name = "delete";
      propertyInfo.type = "com.bridato.lcc.dv.model.Delete";
      propertyInfo.flags = 8;
    }
  }
}
