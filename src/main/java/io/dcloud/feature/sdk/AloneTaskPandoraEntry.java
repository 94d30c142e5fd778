/*
 * Declares a PandoraEntry subclass with no members of its own, so it behaves exactly as its
 * parent.
 */
package io.dcloud.feature.sdk;

import io.dcloud.PandoraEntry;

public class AloneTaskPandoraEntry extends PandoraEntry {

}
