package com.bridato.lcc.dv.ext;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

public class DVExtOperationFactory {
  public final String getApiBaseUrl() {
    return apiBaseUrl;
  }

  public final String getUserUid() {
    return userUid;
  }

  Configuration configuration;
  RESTDispatcher restDispatcher;
  HttpUtils httpUtils;
  private String userUid;
  private String apiBaseUrl;

  /**
   * Media type sent with every DV extension request built by the operations in this package;
   * changing it changes the content type all of them send.
   */
  static String getMediaType() {
    return "application/vnd.bridato.dv-1.6+xml";
  }

  /**
   * Base of the playlist operations: run builds the REST operation from the operation's fields and
   * runs it; its callback reports the outcome.
   */
  abstract static class DVExtLCCOperation implements LCCOperation {
    RESTOperation operation;

    protected abstract RESTOperation createOperation();

    @Override
    public void run() {
      operation = createOperation();
      operation.run();
    }
  }

  /**
   * Hands an answer to the LCC callback; failures are mapped to LCCException first.
   */
  static class DVExtRESTCallback implements RESTCallback {
    final DVExtOperationFactory factory;
    protected final LCCCallback callback;

    DVExtRESTCallback(DVExtOperationFactory factory, LCCCallback callback) {
      this.factory = factory;
      this.callback = callback;
    }

    @Override
    public void onSuccess(RESTResponse response) {
      callback.onResponse(new LCCResponse(response));
    }

    @Override
    public final void onFailure(Throwable throwable) {
      callback.onFailure(ThrowableMapper.map(throwable));
    }
  }

  /**
   * A delete answers with its status alone, so only the status and headers are passed on.
   */
  static class DVExtRESTDeleteCallback extends DVExtRESTCallback {
    DVExtRESTDeleteCallback(DVExtOperationFactory factory, LCCCallback callback) {
      super(factory, callback);
    }

    @Override
    public final void onSuccess(RESTResponse response) {
      callback.onResponse(new LCCResponse(response.getStatusCode(), response.getHeaders(), null, null));
    }
  }
}
