// Stand-in for the camera recorder library.
package com.daasuu.camerarecorder;

public enum LensFacing {
    FRONT,
    BACK
}
