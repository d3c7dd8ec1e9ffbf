// Stand-in for the maker's framework class, which can't be had here.
// It holds only what the game uses: the running MIDlet, set by the start class.
package com.mayhemstudio.framework.seed.v2r4;

import javax.microedition.midlet.MIDlet;

public class AppLink {

    public static MIDlet midlet;
}
