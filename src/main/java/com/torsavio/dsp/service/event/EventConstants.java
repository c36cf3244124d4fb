/*
 * Declares no members, so implementing it adds nothing to a type.
 */
package com.torsavio.dsp.service.event;

public interface EventConstants {
}
