/*
 * One-method contract whose only checked failure, ModelException, is passed on to the caller.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.ModelException;

/**
 * Makes sure the signed-in user has the default repository, once after sign-in.
 */
public interface DefaultRepositoryManager {
    void ensureDefaultRepository() throws ModelException;
}
