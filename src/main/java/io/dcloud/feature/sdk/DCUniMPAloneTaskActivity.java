/*
 * Declares a DCUniMPActivity subclass with no members, so every behavior is inherited unchanged.
 */
package io.dcloud.feature.sdk;

public class DCUniMPAloneTaskActivity extends DCUniMPActivity {

}
