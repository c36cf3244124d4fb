/*
 * Packs name, description, date and three optional string arrays into a PlaylistDefinition. It
 * returns the Playlist resource's create operation, which carries that definition. The base class
 * run builds and starts the operation, and DVExtRESTCallback reports the outcome to callback.
 */
package com.bridato.lcc.dv.ext;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtLCCOperation;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtRESTCallback;
import com.bridato.lcc.dv.ext.model.PlaylistDefinition;
import com.bridato.lcc.dv.ext.user.useruid.Playlist;
import com.bridato.rest.RESTOperation;

import java.util.Date;
import java.util.Vector;

class PlaylistDefinitionUpdateOperation extends DVExtLCCOperation {
  DVExtOperationFactory factory;
  String[] labels;
  String[] uids;
  String[] tags;
  String name;
  String description;
  Date date;
  Object body;
  LCCCallback callback;

  @Override
  public final RESTOperation createOperation() {
    PlaylistDefinition definition = new PlaylistDefinition();
    definition.setName(name);
    definition.setDescription(description);
    // Each array is appended element by element, in order, to the vector the definition already
    // holds, and a null array adds nothing. For example, uids {"a","b"} yields items a then b.
    if (uids != null) {
      Vector labelVector = definition.getItems();
      for (int i = 0; i < uids.length; i++) {
        labelVector.addElement(uids[i]);
      }
    }
    if (tags != null) {
      Vector labelVector = definition.getTags();
      for (int i = 0; i < tags.length; i++) {
        labelVector.addElement(tags[i]);
      }
    }
    if (labels != null) {
      Vector labelVector = definition.getLabels();
      for (int i = 0; i < labels.length; i++) {
        labelVector.addElement(labels[i]);
      }
    }
    // The date is copied as given, null included.
    definition.setDate(date);

    // Server and user uid come from the factory as in the other playlist operations, so its
    // configuration and userUid must be set before run.
    Playlist resourceObject = new Playlist(this.factory.restDispatcher, this.factory.httpUtils,
        this.factory.configuration.getStringValue("defaultServer"),
        null, null,
        this.factory.getUserUid());
    return resourceObject.create(false, body,
        new DVExtRESTCallback(factory, callback),
        this.factory.getApiBaseUrl(),
        definition,
        DVExtOperationFactory.getMediaType());
  }
}
