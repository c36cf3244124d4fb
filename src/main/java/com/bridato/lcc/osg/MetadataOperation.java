/*
 * Builds the REST request that fetches metadata for a content token from the factory's default
 * server. It passes the factory's auth token, client id and the OSG JSON media type, and routes
 * the reply through OSGRESTCallback so it is parsed or turned into an error.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.osg.user.useruid.objects.ct.contenttoken.Metadata;
import com.bridato.rest.RESTOperation;

class MetadataOperation extends OSGOperationFactory$OSGLCCOperation {
    String contentToken;
    Object requestObject;
    LCCCallback callback;
    OSGOperationFactory factory;

    @Override
    protected final RESTOperation createOperation() {
        return (new Metadata(this.factory.dispatcher, this.factory.httpUtils, this.factory.getDefaultServer(), (String) null, (String) null, this.contentToken, this.factory.clientId)).getMetadata(false, this.requestObject, new OSGOperationFactory$OSGRESTCallback(this.factory, this.callback), this.factory.authToken, (String) null, OSGOperationFactory.getContentType());
    }
}
