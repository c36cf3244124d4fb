/*
 * A Runnable unit of REST work that also declares an explicit execute method.
 */
package com.bridato.rest;

public interface RESTOperation extends Runnable
{
   public void execute();
}
