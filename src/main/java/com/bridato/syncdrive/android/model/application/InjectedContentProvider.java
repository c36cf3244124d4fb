/*
 * Abstract content provider base that adds no behaviour beyond ContentProvider itself.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.ContentProvider;

public abstract class InjectedContentProvider extends ContentProvider
{}
