// Stand-in for the mini-program runtime (a host program that cannot be had): its entry screen.
// The facade only extends it (AloneTaskPandoraEntry), so it is a plain Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
