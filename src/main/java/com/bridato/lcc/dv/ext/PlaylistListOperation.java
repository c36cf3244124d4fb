/*
 * Fetches the listing under one playlist, addressed by the factory's user uid and playlistUid,
 * with optional limit and offset. The base class run builds and starts the operation, and
 * DVExtRESTCallback delivers the response or the mapped failure.
 */
package com.bridato.lcc.dv.ext;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtLCCOperation;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtRESTCallback;
import com.bridato.lcc.dv.ext.user.useruid.playlist.playlistuid.List;
import com.bridato.rest.RESTOperation;

class PlaylistListOperation extends DVExtLCCOperation {
  DVExtOperationFactory factory;
  String playlistUid;
  String resourcePath;
  LCCCallback callback;
  Integer limit;
  Integer offset;
  Object body;

  @Override
  public final RESTOperation createOperation() {
    // An unset limit or offset stays null. For example, limit = 10 and offset = 20 become "10" and
    // "20".
    String limit_ = null;
    if (limit != null) {
      limit_ = String.valueOf(limit.intValue());
    }
    String offset_ = null;
    if (offset != null) {
      offset_ = String.valueOf(offset.intValue());
    }
    List resourceObject = new List (this.factory.restDispatcher, this.factory.httpUtils,
        this.factory.configuration.getStringValue("defaultServer"),
        null, null,
        this.factory.getUserUid(), playlistUid);
    return resourceObject.get(false, body,
        new DVExtRESTCallback(factory, callback),
        this.factory.getApiBaseUrl(),
        resourcePath,
        limit_, offset_, null,
        DVExtOperationFactory.getMediaType());
  }
}
