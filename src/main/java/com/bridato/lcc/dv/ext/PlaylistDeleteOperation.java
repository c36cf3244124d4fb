/*
 * Returns the delete operation for one playlist, addressed by the factory's user uid and
 * playlistUid. The base class run builds and starts it.
 */
package com.bridato.lcc.dv.ext;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtLCCOperation;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtRESTDeleteCallback;
import com.bridato.lcc.dv.ext.user.useruid.playlist.PlaylistUid;
import com.bridato.rest.RESTOperation;

class PlaylistDeleteOperation extends DVExtLCCOperation {
  DVExtOperationFactory factory;
  String playlistUid;
  Object body;
  LCCCallback callback;

  @Override
  public final RESTOperation createOperation() {
    PlaylistUid resourceObject = new PlaylistUid (this.factory.restDispatcher, this.factory.httpUtils,
        this.factory.configuration.getStringValue("defaultServer"),
        null, null,
        this.factory.getUserUid(), playlistUid);
    // The delete callback forwards only the status code and headers, with no parsed body or
    // object.
    return resourceObject.delete(false, body,
        new DVExtRESTDeleteCallback(factory, callback),
        this.factory.getApiBaseUrl(),
        DVExtOperationFactory.getMediaType());
  }
}
