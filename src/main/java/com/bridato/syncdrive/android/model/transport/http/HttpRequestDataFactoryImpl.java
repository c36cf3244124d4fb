/*
 * Builds each HttpRequestData with the injected Converter and returns a new object on every call.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpRequestDataFactoryImpl implements HttpRequestDataFactory {

    private final Converter converter;

    @Inject
    public HttpRequestDataFactoryImpl(Converter converter) {
        this.converter = converter;
    }

    @Override
    public final HttpRequestData create(final String url) {
        return new HttpRequestData(converter, url);
    }

}
