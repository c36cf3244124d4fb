/*
 * Returns the update operation of one playlist's SimpleUpdate resource, passing title,
 * description, limit and four string arrays. The base class run builds and starts it, and
 * DVExtRESTCallback reports the outcome.
 */
package com.bridato.lcc.dv.ext;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtLCCOperation;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtRESTCallback;
import com.bridato.lcc.dv.ext.user.useruid.playlist.playlistuid.SimpleUpdate;
import com.bridato.rest.RESTOperation;

class PlaylistSimpleUpdateOperation extends DVExtLCCOperation {
  DVExtOperationFactory factory;
  String playlistUid;
  Object body;
  LCCCallback callback;
  Integer limit;
  String title;
  String description;
  String[] values1;
  String[] values2;
  String[] values3;
  String[] values4;

  @Override
  public final RESTOperation createOperation() {
    // Only limit needs converting: limit = 5 becomes "5", and null stays null. The four arrays go
    // through as given, null included.
    String limit_ = null;
    if (limit != null) {
      limit_ = String.valueOf(limit.intValue());
    }
    SimpleUpdate resourceObject = new SimpleUpdate (this.factory.restDispatcher, this.factory.httpUtils,
        this.factory.configuration.getStringValue("defaultServer"),
        null, null,
        this.factory.getUserUid(), playlistUid);
    return resourceObject.update(false, body,
        new DVExtRESTCallback(factory, callback),
        this.factory.getApiBaseUrl(),
        null,
        values1, values2, values3, values4,
        limit_, title, description,
        DVExtOperationFactory.getMediaType());
  }
}
