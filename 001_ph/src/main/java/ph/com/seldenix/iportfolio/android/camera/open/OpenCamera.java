package ph.com.seldenix.iportfolio.android.camera.open;

import android.hardware.Camera;

/**
 * A camera opened by {@link OpenCameraInterface}, with the facts of its camera info that the
 * capture screen needs.
 */
public final class OpenCamera
{

    private final int index;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(int index, Camera camera, CameraFacing facing, int orientation)
    {
        this.index = index;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera()
    {
        return camera;
    }

    public CameraFacing getFacing()
    {
        return facing;
    }

    /**
     * Clockwise angle, in degrees, by which the camera image must be turned to stand upright on the
     * display in its natural orientation.
     */
    public int getOrientation()
    {
        return orientation;
    }

    @Override
    public String toString()
    {
        return "Camera #" + index + " : " + facing + ',' + orientation;
    }
}
