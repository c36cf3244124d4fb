/*
 * Builds the request for the current user's Playlist resource from optional paging and sorting
 * fields and returns that resource's get operation. The base class run calls createOperation and
 * then runs the result. The DVExtRESTCallback created here passes the response, or the mapped
 * failure, to callback.
 */
package com.bridato.lcc.dv.ext;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtLCCOperation;
import com.bridato.lcc.dv.ext.DVExtOperationFactory.DVExtRESTCallback;
import com.bridato.lcc.dv.ext.user.useruid.Playlist;
import com.bridato.rest.RESTOperation;

class PlaylistCreateOperation extends DVExtLCCOperation {
  DVExtOperationFactory factory;
  String resourcePath;
  LCCCallback callback;
  Integer limit;
  Integer offset;
  Object body;
  Boolean sortAscending;
  Boolean includeCount;

  @Override
  public final RESTOperation createOperation() {
    // Each optional Integer or Boolean becomes its text form, and an unset field stays null. For
    // example, limit = 25 gives "25" and sortAscending = false gives "false".
    String limit_ = null;
    if (limit != null) {
      limit_ = String.valueOf(limit.intValue());
    }
    String offset_ = null;
    if (offset != null) {
      offset_ = String.valueOf(offset.intValue());
    }
    String sortAscending_ = null;
    if (sortAscending != null) {
      sortAscending_ = String.valueOf(sortAscending.booleanValue());
    }
    String includeCount_ = null;
    if (includeCount != null) {
      includeCount_ = String.valueOf(includeCount.booleanValue());
    }
    // The server comes from the "defaultServer" configuration entry and the user uid from the
    // factory, so both must be ready before run is called.
    Playlist resourceObject = new Playlist (this.factory.restDispatcher, this.factory.httpUtils,
        this.factory.configuration.getStringValue("defaultServer"),
        null, null,
        this.factory.getUserUid());
    return resourceObject.get(false, body,
        new DVExtRESTCallback(factory, callback),
        this.factory.getApiBaseUrl(),
        resourcePath,
        limit_, offset_, sortAscending_,
        includeCount_, null,
        DVExtOperationFactory.getMediaType());
  }
}
