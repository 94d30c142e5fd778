// Stand-in for the mini-program runtime (a host program that cannot be had): the result callback
// that releaseWgtToRunPathFromePath reports to (code 1 = released, -1 = failed, data = the error).
package io.dcloud.common.DHInterface;

public interface ICallBack {
    void onCallBack(int code, Object data);
}
