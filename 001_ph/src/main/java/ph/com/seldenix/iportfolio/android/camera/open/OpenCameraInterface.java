/*
 * Opens a camera through the android.hardware.Camera API and wraps it, with its index, facing and
 * orientation, in an OpenCamera. A non-negative id asks for that exact camera. A negative id picks
 * the first back-facing camera, or camera 0 if none faces back. open returns null when the device
 * has no cameras or the requested id is out of range.
 */
package ph.com.seldenix.iportfolio.android.camera.open;

import android.hardware.Camera;
import android.util.Log;

public final class OpenCameraInterface
{

    private static final String TAG = "posext:" + OpenCameraInterface.class.getName();
    
    /**
     * open treats any negative id the same way as this value.
     */
    public static final int NO_REQUESTED_CAMERA = -1; 

    private OpenCameraInterface()
    {
    }

    /**
     * Opens the requested camera with {@link Camera#open(int)}.
     * 
     * @param requestedCameraId
     *            the camera to open 
     *
     */
    public static OpenCamera open(int requestedCameraId)
    {
        
        OpenCamera openCamera = null;
        
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0)
        {
            Log.e(TAG, "No cameras!");
            return openCamera;
        }
        boolean explicitRequestedCameraId = requestedCameraId >= 0;
        
        // Select a camera if no explicit camera requested
        int index = 0;
        Camera.CameraInfo selectedCameraInfo = null;
        if (!explicitRequestedCameraId) 
        {            
            // The scan stops at the first back-facing camera. If there is none, index ends equal
            // to numCameras, and camera #0 is opened (and index set to 0) below.
            while (index < numCameras)
            {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                // The enum is indexed by the raw facing value, which relies on BACK and FRONT
                // being declared in the same order as CAMERA_FACING_BACK (0) and
                // CAMERA_FACING_FRONT (1).
                CameraFacing reportedCameraFacing = CameraFacing.values()[cameraInfo.facing];
                if (reportedCameraFacing == CameraFacing.BACK)
                {
                    selectedCameraInfo = cameraInfo;
                    break;
                }                
                index++;
            }
        } 
        else 
        {
            index = requestedCameraId;
            if (index < numCameras)
            {
                selectedCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(requestedCameraId, selectedCameraInfo);
            }
        }
        
        Camera camera;
        // Example with 2 cameras: requestedCameraId 3 leaves index at 3, so this test fails and
        // null is returned. With no request and no back-facing camera, the scan ends with index 2,
        // so camera 0 is opened instead.
        if (index < numCameras)
        {
            Log.i(TAG, "Opening camera #" + index);
            camera = Camera.open(index);
        } else
        {
            if (explicitRequestedCameraId)
            {
                Log.e(TAG, "Requested camera does not exist: " + requestedCameraId);
                camera = null;
            } else
            {
                Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
                camera = Camera.open(0);
                index = 0;
                selectedCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, selectedCameraInfo);
            }
        }
        
        if (camera != null) 
        {
            // selectedCameraInfo is never null here, because each path that opens a camera also
            // fills it in.
            openCamera = new OpenCamera(index, camera, CameraFacing.values()[selectedCameraInfo.facing], selectedCameraInfo.orientation);
        }
        
        return openCamera;        
    }    
}
