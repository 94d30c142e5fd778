// Stand-in for the mini-program runtime (a host program that cannot be had): the init config.
// Only the default menu button (the id the mini-program screen shows on its menu button).
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {
    private final String defaultMenuButton;

    public DCSDKInitConfig(String defaultMenuButton) {
        this.defaultMenuButton = defaultMenuButton;
    }

    public String getDefaultMenuButton() {
        return defaultMenuButton;
    }
}
